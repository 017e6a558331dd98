#!/usr/bin/env python3
# Stand-in for the staff API server, used for development and tests of the Android staff app.
# It is not the real server: all state lives in memory and is seeded from stubs/seed.json.
# Run:  python3 stubs/staff_server.py PORT [--version-code N] [--seed stubs/seed.json]
# It listens on 127.0.0.1:PORT only and prints "listening on 127.0.0.1:PORT" when ready.
# The API is under /sehat-api (app base URL http://127.0.0.1:PORT/sehat-api); /downloads/...,
# /media/... and the stub-only controls /stub/... are at the root. Sign-in codes are printed to
# stdout ("OTP for <email>: <code>") and kept in the outbox at GET /stub/outbox.
# Python 3 standard library only.
import argparse, base64, binascii, json, os, re, secrets, sys, threading, time, traceback
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

P = "/sehat-api"
KHI = timezone(timedelta(hours=5))  # Asia/Karachi, fixed +05:00 (no DST)
ROLES = ("ADMIN", "CARE", "SHOP")
ANY, CLIN, SHOPR, ADM = ROLES, ("ADMIN", "CARE"), ("ADMIN", "SHOP"), ("ADMIN",)
FULFIL = ["PLACED", "PROCESSING", "SUPPLIER_ORDERED", "DISPATCHED", "OUT_FOR_DELIVERY", "DELIVERED", "CANCELLED"]
OPEN_FULFIL = FULFIL[:5]
ALLOWED_NEXT = {"PLACED": ["PROCESSING", "CANCELLED"], "PROCESSING": ["SUPPLIER_ORDERED", "DISPATCHED", "CANCELLED"],
                "SUPPLIER_ORDERED": ["DISPATCHED", "CANCELLED"], "DISPATCHED": ["OUT_FOR_DELIVERY", "DELIVERED", "CANCELLED"],
                "OUT_FOR_DELIVERY": ["DELIVERED", "CANCELLED"]}  # the app's ALLOWED_NEXT table
ALIGNS, SIZES = ("left", "center", "right", "full"), ("SMALL", "MEDIUM", "LARGE")
EXT = {"image/jpeg": ".jpg", "image/jpg": ".jpg", "image/png": ".png", "image/webp": ".webp", "image/gif": ".gif",
       "audio/mp4": ".m4a", "audio/m4a": ".m4a", "audio/aac": ".aac", "audio/mpeg": ".mp3", "audio/ogg": ".ogg",
       "application/pdf": ".pdf"}
HHMM = re.compile(r"^([01]\d|2[0-3]):[0-5]\d$")
USER_FIELDS = ("id", "email", "displayName", "role", "active", "lastLoginAt", "timezone", "careDegree",
               "careExperience", "careCertificateUrl", "careSpecialty", "careLicenseNo", "createdAt")
OTP_TTL, MAX_FAILS = 600, 5  # code lifetime in seconds; wrong passwords in a row before the lock
JSON_CT = "application/json; charset=utf-8"
APK = b"PK\x03\x04" + b"Sehat Staff stub APK - not a real package. " * 8

LOCK = threading.Lock()  # one lock around all state
S = {}                   # the state, see reset()
OPTS = None              # command-line options
BASE = ""                # "http://host:port" of the request being handled (set under LOCK)

class ApiError(Exception):
    def __init__(self, status, key, message=None):
        super().__init__(key)
        self.status, self.key, self.message = status, key, message or key.replace("_", " ")

def fail(status, key, message=None):
    raise ApiError(status, key, message)

class Raw:
    def __init__(self, data, ctype=JSON_CT):
        self.data, self.ctype = data, ctype

def jraw(obj):
    return Raw(json.dumps(obj).encode())

# ---------- helpers ----------
def iso(dt):
    return dt.astimezone(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")

def now():
    return iso(datetime.now(timezone.utc))

def new_id(prefix):
    return prefix + "_" + secrets.token_hex(5)

def newest(items, key="createdAt"):
    # newest first; among equal times the one inserted last comes first
    return list(reversed(sorted(items, key=lambda x: x.get(key) or "")))

def flag(b, k):
    if not isinstance(b.get(k), bool):
        fail(400, "validation", k + " must be true or false")
    return b[k]

def txt(b, k):
    v = b.get(k)
    return v.strip() if isinstance(v, str) else ""

def as_num(v):
    return v if isinstance(v, (int, float)) and not isinstance(v, bool) else None

def as_int(v):
    return int(v) if as_num(v) is not None and float(v).is_integer() else None

def valid_date(s):
    try:
        return isinstance(s, str) and len(s) == 10 and bool(datetime.strptime(s, "%Y-%m-%d"))
    except ValueError:
        return False

def starts_at(local_date, hhmm):
    return iso(datetime.strptime(local_date + " " + hhmm, "%Y-%m-%d %H:%M").replace(tzinfo=KHI))

def absu(url):
    return BASE + url if isinstance(url, str) and url.startswith("/") else url

def store_media(b64, ctype, prefix):
    if not isinstance(b64, str) or not b64.strip():
        fail(400, "validation", "file data is required")
    if b64.startswith("data:") and "," in b64:
        b64 = b64.split(",", 1)[1]
    try:
        data = base64.b64decode(re.sub(r"\s+", "", b64), validate=True)
    except (binascii.Error, ValueError):
        fail(400, "validation", "file data is not valid base64")
    if not data:
        fail(400, "validation", "file data is empty")
    ctype = ctype.strip().lower() if isinstance(ctype, str) and ctype.strip() else "application/octet-stream"
    name = prefix + "-" + secrets.token_hex(6) + EXT.get(ctype, ".bin")
    S["media"][name] = (data, ctype)
    return "/media/" + name

def audit(ctx, action, ttype, tid, detail=""):
    u = ctx.user or {}
    S["audit"].append({"id": new_id("au"), "at": now(), "actorId": u.get("id"), "actorEmail": u.get("email"),
                       "actorName": u.get("displayName"), "action": action, "targetType": ttype,
                       "targetId": tid, "detail": detail})

def get(coll, id_):
    return find(S[coll].values(), id_, coll[:-1])

def find(items, id_, what, extra=lambda x: True):
    """The item with this id, or a 404 not_found."""
    x = next((x for x in items if x["id"] == id_ and extra(x)), None)
    if x is None:
        fail(404, "not_found", what + " not found")
    return x

# ---------- state ----------
def reset():
    with open(OPTS.seed, encoding="utf-8") as f:
        d = json.load(f)
    S.clear()
    S.update({k: {x["id"]: x for x in d[k]}
              for k in ("users", "patients", "assignments", "products", "orders", "articles", "threads")})
    S.update(notifications=d["notifications"], audit=d["audit"],
             media={k: (base64.b64decode(v["base64"]), v["contentType"]) for k, v in d.get("media", {}).items()},
             outbox=[], otps={}, tokens={}, fails={}, locked=set(), mail="ok", version=OPTS.version_code)

def active_assignment(pid):
    return next((a for a in S["assignments"].values() if a["patientId"] == pid and not a.get("endedAt")), None)

def active_admin_ids():
    return [u["id"] for u in S["users"].values() if u["role"] == "ADMIN" and u["active"]]

def user_by_email(email):
    return next((u for u in S["users"].values() if u["email"].lower() == email), None)

def thread_for(pid, create=True):
    t = next((t for t in S["threads"].values() if t["patientId"] == pid), None)
    if t is None and create:
        t = {"id": new_id("t"), "patientId": pid, "messages": [], "proposals": [], "meetings": []}
        S["threads"][t["id"]] = t
    return t

def low_items():
    return [{"productId": p["id"], "sku": p["sku"], "nameEn": p["nameEn"], "qty": p["stockQty"],
             "thresholdQty": p["thresholdQty"]}
            for p in S["products"].values() if p["active"] and p["stockQty"] <= p["thresholdQty"]]

def order_total(o):
    return sum(i["qty"] * i["unitPkr"] for i in o["items"])

def notify(pid, kind, title, body):
    """Notification for the patient's assigned CARE staff and all active admins."""
    a = active_assignment(pid)
    who = [a["staffId"]] if a and S["users"].get(a["staffId"], {}).get("active") else []
    who += [i for i in active_admin_ids() if i not in who]
    for sid in who:
        S["notifications"].append({"id": new_id("n"), "staffId": sid, "kind": kind, "title": title, "body": body,
                                   "patientId": pid, "patientName": S["patients"][pid]["name"],
                                   "readAt": None, "createdAt": now()})

# ---------- output shapes ----------
def user_out(u):
    o = {k: u.get(k) for k in USER_FIELDS}
    o["careCertificateUrl"] = absu(o["careCertificateUrl"])
    return o

def patient_out(p):
    a = active_assignment(p["id"])
    staff = S["users"].get(a["staffId"]) if a else None
    return {"id": p["id"], "name": p["name"], "phoneE164": p["phoneE164"], "active": p["active"],
            "careTipsConsent": p["careTipsConsent"], "assignedStaffId": a["staffId"] if a else None,
            "assignedStaffName": (staff["displayName"] if staff else a.get("staffName")) if a else None,
            "assignmentId": a["id"] if a else None}

def assignment_out(a):
    p, u = S["patients"].get(a["patientId"]), S["users"].get(a["staffId"])
    return {"id": a["id"], "patientId": a["patientId"], "patientName": p["name"] if p else a.get("patientName"),
            "staffId": a["staffId"], "staffName": u["displayName"] if u else a.get("staffName"),
            "reason": a.get("reason", ""), "startedAt": a["startedAt"], "endedAt": a.get("endedAt")}

def notif_out(n):
    p = S["patients"].get(n.get("patientId") or "")
    return {"id": n["id"], "kind": n["kind"], "title": n["title"], "body": n["body"], "patientId": n.get("patientId"),
            "patientName": p["name"] if p else n.get("patientName"), "readAt": n.get("readAt"),
            "createdAt": n["createdAt"]}

def plan_out(m):
    return {k: m[k] for k in ("id", "medicineName", "doseText", "scheduleTimes", "daysOfWeek", "startDate", "active")}

def thread_out(t):
    name = S["patients"][t["patientId"]]["name"]
    msgs = [dict(m, audioUrl=absu(m.get("audioUrl"))) for m in sorted(t["messages"], key=lambda m: m["createdAt"])]
    meetings = [{"id": m["id"], "localDate": m["localDate"], "slotHhmm": m["slotHhmm"],
                 "startsAt": starts_at(m["localDate"], m["slotHhmm"]), "status": m["status"],
                 "acknowledgedAt": m.get("acknowledgedAt"), "patientName": name, "proposalId": m.get("proposalId")}
                for m in newest(t["meetings"]) if m["status"] == "CONFIRMED"]  # the meetings to keep reminders for
    return {"thread": {"id": t["id"], "patientId": t["patientId"], "patientName": name, "messages": msgs,
                       "proposals": newest(t["proposals"]), "meetings": meetings}}

def images_out(a):
    return [dict(i, url=absu(i["url"])) for i in sorted(a["images"], key=lambda i: i["position"])]

def article_out(a):
    return dict({k: a[k] for k in ("id", "titleEn", "titleUr", "bodyEn", "bodyUr", "category", "status",
                                   "createdAt", "updatedAt")}, images=images_out(a))

def product_out(p):
    return {"id": p["id"], "sku": p["sku"], "kind": p["kind"], "pricePkr": p["pricePkr"],
            "thresholdQty": p["thresholdQty"], "nameEn": p["nameEn"], "nameUr": p["nameUr"],
            "descriptionEn": p.get("descriptionEn", ""), "descriptionUr": p.get("descriptionUr", ""),
            "imageUrl": absu(p.get("imageUrl")), "active": p["active"],
            "components": [dict(c) for c in p.get("components", [])], "stockQty": p["stockQty"]}

def balance_out(p):
    return {"productId": p["id"], "sku": p["sku"], "nameEn": p["nameEn"], "nameUr": p["nameUr"], "qty": p["stockQty"],
            "thresholdQty": p["thresholdQty"], "low": p["stockQty"] <= p["thresholdQty"],
            "imageUrl": absu(p.get("imageUrl")), "active": p["active"]}

def order_out(o):
    items = [{"productId": i["productId"], "sku": i["sku"], "nameEn": i["nameEn"], "qty": i["qty"],
              "unitPkr": i["unitPkr"], "lineTotalPkr": i["qty"] * i["unitPkr"]} for i in o["items"]]
    return {"id": o["id"], "patient": dict(o["patient"]), "items": items, "totalPkr": order_total(o),
            "paymentStatus": o["paymentStatus"], "fulfilmentStatus": o["fulfilmentStatus"], "createdAt": o["createdAt"]}

# ---------- auth ----------
def check_credentials(b):
    email, pw = txt(b, "email").lower(), b.get("password")
    if not email or not isinstance(pw, str) or not pw.strip():
        fail(400, "validation", "email and password are required")
    u = user_by_email(email)
    if u is None:
        fail(401, "staff_invalid", "wrong email or password")
    if u["id"] in S["locked"]:
        fail(423, "staff_locked", "too many wrong passwords; account locked")
    if not u["active"]:
        fail(403, "staff_email_not_allowed", "this staff account is not active")
    if pw != u["password"]:
        S["fails"][u["id"]] = S["fails"].get(u["id"], 0) + 1
        if S["fails"][u["id"]] >= MAX_FAILS:
            S["locked"].add(u["id"])
            fail(423, "staff_locked", "too many wrong passwords; account locked")
        fail(401, "staff_invalid", "wrong email or password")
    S["fails"][u["id"]] = 0
    return u

def login(ctx):
    u = check_credentials(ctx.body)
    if S["mail"] == "down":
        fail(503, "email_delivery_unavailable", "e-mail delivery is unavailable")
    if S["mail"] == "failing":
        fail(502, "email_send_failed", "sending the e-mail failed")
    code, email = "%06d" % secrets.randbelow(10 ** 6), u["email"].lower()
    S["otps"][email] = {"code": code, "t": time.time(), "used": False}
    S["outbox"].append({"to": email, "subject": "Your Sehat staff sign-in code", "code": code, "at": now()})
    print("OTP for %s: %s" % (email, code), flush=True)
    return {"ok": True, "otpSent": True}

def verify(ctx):
    u = check_credentials(ctx.body)
    o, code = S["otps"].get(u["email"].lower()), txt(ctx.body, "code")
    if not o or o["used"] or time.time() - o["t"] > OTP_TTL or not code or code != o["code"]:
        fail(401, "otp_invalid", "the code is wrong or expired")
    o["used"] = True
    token = secrets.token_urlsafe(24)
    S["tokens"][token] = u["id"]
    u["lastLoginAt"] = now()
    ctx.user = u
    audit(ctx, "staff.login", "staff", u["id"])
    return {"token": token, "staff": user_out(u)}

def set_timezone(ctx):
    tz = txt(ctx.body, "timezone")
    if not tz or len(tz) > 64:
        fail(400, "validation", "timezone is required")
    ctx.user["timezone"] = tz
    audit(ctx, "staff.timezone", "staff", ctx.user["id"], "%s (%s)" % (tz, txt(ctx.body, "source")))
    return user_out(ctx.user)

# ---------- dashboard, notifications, reports ----------
def my_notifs(ctx):
    return newest([n for n in S["notifications"] if n["staffId"] == ctx.user["id"]])

def shop_figures():
    orders = S["orders"].values()
    return {"openOrders": sum(o["fulfilmentStatus"] in OPEN_FULFIL for o in orders),
            "unpaidOrders": sum(o["paymentStatus"] != "PAID" and o["fulfilmentStatus"] != "CANCELLED" for o in orders),
            "lowStock": len(low_items()), "lowStockItems": low_items()}

def dashboard(ctx):
    role, uid = ctx.user["role"], ctx.user["id"]
    d = {"role": role}
    d.update(shop_figures() if role in SHOPR else dict.fromkeys(("openOrders", "unpaidOrders", "lowStock", "lowStockItems")))
    act = [a for a in S["assignments"].values() if not a.get("endedAt")]
    d["assignedPatients"] = len(act) if role == "ADMIN" else sum(a["staffId"] == uid for a in act) if role == "CARE" else None
    alerts = my_notifs(ctx)
    d["alerts"] = [notif_out(n) for n in alerts]
    d["unreadAlerts"] = sum(not n.get("readAt") for n in alerts)
    return d

def notification_read(ctx, nid):
    n = find(S["notifications"], nid, "notification", lambda n: n["staffId"] == ctx.user["id"])
    if not n.get("readAt"):
        n["readAt"] = now()
        audit(ctx, "notification.read", "notification", nid)
    return notif_out(n)

def notifications_read_all(ctx):
    count = 0
    for n in my_notifs(ctx):
        if not n.get("readAt"):
            n["readAt"], count = now(), count + 1
    if count:
        audit(ctx, "notification.read_all", "staff", ctx.user["id"], "%d marked read" % count)
    return {"ok": True, "count": count}

def ops_report(ctx):
    orders = S["orders"].values()
    return dict(generatedAt=now(), **shop_figures(),
                activeAssignments=sum(not a.get("endedAt") for a in S["assignments"].values()),
                activePatients=sum(p["active"] for p in S["patients"].values()),
                ordersByFulfilment={s: sum(o["fulfilmentStatus"] == s for o in orders) for s in FULFIL},
                revenuePaidPkr=sum(order_total(o) for o in orders
                                   if o["paymentStatus"] == "PAID" and o["fulfilmentStatus"] != "CANCELLED"))

# ---------- patients and charts ----------
def patient_for(ctx, pid):
    p = get("patients", pid)
    if ctx.user["role"] == "CARE":
        a = active_assignment(pid)
        if not p["active"] or not a or a["staffId"] != ctx.user["id"]:
            fail(403, "forbidden", "this patient is not assigned to you")
    return p

def my_patients(ctx):
    mine = {a["patientId"] for a in S["assignments"].values()
            if not a.get("endedAt") and (ctx.user["role"] == "ADMIN" or a["staffId"] == ctx.user["id"])}
    return [patient_out(p) for p in sorted(S["patients"].values(), key=lambda p: p["name"].lower())
            if p["active"] and p["id"] in mine]

def directory(ctx):
    q = (ctx.q.get("q") or "").strip().lower()
    inactive = (ctx.q.get("includeInactive") or "").lower() in ("1", "true", "yes")
    return [patient_out(p) for p in sorted(S["patients"].values(), key=lambda p: p["name"].lower())
            if (p["active"] or inactive) and (not q or q in p["name"].lower() or q in p["phoneE164"].lower())]

def assignments(ctx):
    return [assignment_out(a) for a in newest(S["assignments"].values(), "startedAt")
            if not a.get("endedAt") and (ctx.user["role"] == "ADMIN" or a["staffId"] == ctx.user["id"])]

def assign(ctx):
    p = S["patients"].get(txt(ctx.body, "patientId"))
    if p is None:
        fail(400, "assign_need_patient", "choose a patient")
    u = S["users"].get(txt(ctx.body, "staffId"))
    if u is None or u["role"] != "CARE" or not u["active"]:
        fail(400, "assign_need_staff", "choose an active CARE staff member")
    prev = active_assignment(p["id"])
    if prev:
        prev["endedAt"] = now()
    a = {"id": new_id("as"), "patientId": p["id"], "patientName": p["name"], "staffId": u["id"],
         "staffName": u["displayName"], "reason": txt(ctx.body, "reason") or "care assignment",
         "startedAt": now(), "endedAt": None}
    S["assignments"][a["id"]] = a
    audit(ctx, "patient.assign", "patient", p["id"], "to %s (%s)%s" % (u["email"], a["reason"],
                                                                      ", ended " + prev["id"] if prev else ""))
    return assignment_out(a)

def end_assignment(ctx, aid):
    a = get("assignments", aid)
    if not a.get("endedAt"):
        a["endedAt"] = now()
        audit(ctx, "patient.unassign", "assignment", aid, "patient " + a["patientId"])
    return assignment_out(a)

def set_patient_active(ctx, pid):
    p, v = get("patients", pid), flag(ctx.body, "active")
    p["active"] = v
    audit(ctx, "patient.active", "patient", pid, "active=%s" % str(v).lower())
    return patient_out(p)

def delete_patient(ctx, pid):
    get("patients", pid)
    del S["patients"][pid]
    for coll in ("assignments", "threads"):
        for k in [k for k, v in S[coll].items() if v["patientId"] == pid]:
            del S[coll][k]
    audit(ctx, "patient.delete", "patient", pid)
    return {"ok": True}

def chart(ctx, pid):
    p = patient_for(ctx, pid)
    today = datetime.now(KHI).date()
    dow, day = (today.weekday() + 1) % 7, today.isoformat()  # 0 = Sunday
    plans = [m for m in p["medPlans"] if m["active"]]
    today_meds = [{"planId": m["id"], "medicineName": m["medicineName"], "doseText": m["doseText"], "time": t,
                   "taken": t in m.get("takenToday", [])}
                  for m in plans if m["startDate"] <= day and dow in m["daysOfWeek"] for t in sorted(m["scheduleTimes"])]
    return {"patient": patient_out(p), "vitals": newest(p["vitals"], "recordedAt"), "notes": newest(p["notes"]),
            "tips": newest(p["tips"]), "medPlans": [plan_out(m) for m in plans],
            "todayMeds": sorted(today_meds, key=lambda x: x["time"])}

def add_note(ctx, pid):
    p, note = patient_for(ctx, pid), txt(ctx.body, "note")
    if not note:
        fail(400, "validation", "note is required")
    n = {"id": new_id("note"), "note": note, "authorName": ctx.user["displayName"], "createdAt": now()}
    p["notes"].append(n)
    audit(ctx, "patient.note", "patient", pid, n["id"])
    return n

def add_tip(ctx, pid):
    p = patient_for(ctx, pid)
    if not p["careTipsConsent"]:
        fail(403, "consent_required", "the patient has not agreed to receive care tips")
    title, body = txt(ctx.body, "title"), txt(ctx.body, "body")
    if not title or not body:
        fail(400, "validation", "title and body are required")
    t = {"id": new_id("tip"), "title": title, "body": body, "hidden": False, "createdAt": now()}
    p["tips"].append(t)
    audit(ctx, "patient.tip", "patient", pid, t["id"])
    return t

def hide_tip(ctx, pid, tid):
    p = patient_for(ctx, pid)
    t = find(p["tips"], tid, "tip")
    t["hidden"] = True
    audit(ctx, "patient.tip.hide", "patient", pid, tid)
    return t

def add_plan(ctx, pid):
    p, b = patient_for(ctx, pid), ctx.body
    name, times = txt(b, "medicineName"), b.get("scheduleTimes")
    days = b.get("daysOfWeek", list(range(7)))
    start = txt(b, "startDate") or datetime.now(KHI).date().isoformat()
    if (not name or not isinstance(times, list) or not times
            or not all(isinstance(t, str) and HHMM.match(t) for t in times)
            or not isinstance(days, list) or not days or not all(as_int(d) in range(7) for d in days)
            or not valid_date(start)):
        fail(400, "validation", "medicine name, times (HH:MM), days 0-6 and start date (YYYY-MM-DD) are required")
    m = {"id": new_id("plan"), "medicineName": name, "doseText": txt(b, "doseText"), "scheduleTimes": times,
         "daysOfWeek": sorted({as_int(d) for d in days}), "startDate": start, "active": True,
         "takenToday": [], "createdAt": now()}
    p["medPlans"].append(m)
    audit(ctx, "patient.medplan.create", "patient", pid, "%s %s" % (m["id"], name))
    return plan_out(m)

def update_plan(ctx, pid, plan_id):
    p = patient_for(ctx, pid)
    m = find(p["medPlans"], plan_id, "plan")
    v = flag(dict({"active": False}, **ctx.body), "active")
    m["active"] = v
    audit(ctx, "patient.medplan.update", "patient", pid, "%s active=%s" % (plan_id, str(v).lower()))
    return plan_out(m)

# ---------- care thread ----------
def thread_for_staff(ctx, tid):
    t = get("threads", tid)
    patient_for(ctx, t["patientId"])
    return t

def add_message(t, sender, name, body, kind="TEXT", audio=None):
    m = {"id": new_id("msg"), "sender": sender, "senderName": name, "kind": kind, "body": body,
         "audioUrl": audio, "createdAt": now()}
    t["messages"].append(m)
    return m

def new_proposal(t, b, by):
    day, slots = txt(b, "localDate"), b.get("slots")
    if (not valid_date(day) or not isinstance(slots, list) or len(slots) != 3
            or not all(isinstance(s, str) and HHMM.match(s) for s in slots)):
        fail(400, "validation", "a date (YYYY-MM-DD) and exactly 3 times (HH:MM) are required")
    parent = None
    if b.get("parentId"):
        parent = find(t["proposals"], b["parentId"], "proposal")
        if parent["status"] != "OPEN":
            fail(400, "validation", "that proposal is no longer open")
        parent["status"] = "COUNTERED"
    pr = {"id": new_id("prop"), "localDate": day, "slots": slots, "proposedBy": by, "status": "OPEN",
          "parentId": parent["id"] if parent else None, "createdAt": now()}
    t["proposals"].append(pr)
    return pr

def accept_proposal(t, prop_id, slot):
    pr = find(t["proposals"], prop_id, "proposal")
    if pr["status"] != "OPEN" or slot not in pr["slots"]:
        fail(400, "validation", "the proposal must be open and the slot one of its times")
    pr["status"] = "ACCEPTED"
    m = {"id": new_id("meet"), "localDate": pr["localDate"], "slotHhmm": slot, "status": "CONFIRMED",
         "acknowledgedAt": None, "proposalId": pr["id"], "createdAt": now()}
    t["meetings"].append(m)
    return m

def cancel_meeting(t, mid):
    m = find(t["meetings"], mid, "meeting")
    if m["status"] != "CONFIRMED":
        fail(400, "validation", "the meeting is not confirmed")
    m["status"] = "CANCELLED"
    return m

def chat_open(ctx):
    p = patient_for(ctx, txt(ctx.body, "patientId"))
    t = thread_for(p["id"], create=False)
    if t is None:
        t = thread_for(p["id"])
        audit(ctx, "chat.open", "thread", t["id"], "patient " + p["id"])
    return thread_out(t)

def chat_action(action, fn):
    """A staff care-thread endpoint: check access, apply fn, write the audit entry, return the thread."""
    def handler(ctx, tid, *ids):
        t = thread_for_staff(ctx, tid)
        audit(ctx, action, "thread", tid, fn(ctx, t, *ids) or "")
        return thread_out(t)
    return handler

def chat_message(ctx, t):
    if not txt(ctx.body, "body"):
        fail(400, "validation", "message text is required")
    return add_message(t, "STAFF", ctx.user["displayName"], txt(ctx.body, "body"))["id"]

def chat_audio(ctx, t):
    url = store_media(ctx.body.get("audioBase64"), ctx.body.get("contentType") or "audio/mp4", "audio")
    return add_message(t, "STAFF", ctx.user["displayName"], "Voice message", "AUDIO", url)["id"]

def chat_propose(ctx, t):
    pr = new_proposal(t, ctx.body, "STAFF")
    return "%s %s %s" % (pr["id"], pr["localDate"], ",".join(pr["slots"]))

def chat_accept(ctx, t, prop_id):
    m = accept_proposal(t, prop_id, txt(ctx.body, "slot"))
    return "%s %s %s" % (m["id"], m["localDate"], m["slotHhmm"])

def chat_cancel(ctx, t, mid):
    reason = txt(ctx.body, "reason") or "CANCEL"
    if reason not in ("CANCEL", "RESCHEDULE"):
        fail(400, "validation", "reason must be CANCEL or RESCHEDULE")
    return "%s %s" % (cancel_meeting(t, mid)["id"], reason)

def chat_dismiss(ctx, t, mid):
    find(t["meetings"], mid, "meeting")["acknowledgedAt"] = now()
    return mid

def chat_clear(ctx, t):
    t["messages"] = []

def chat_clear_meetings(ctx, t):
    n = now()
    t["proposals"] = []
    t["meetings"] = [m for m in t["meetings"]
                     if m["status"] == "CONFIRMED" and starts_at(m["localDate"], m["slotHhmm"]) > n]

# ---------- patient side (stub control, no token) ----------
def pt_message(ctx, pid):
    p, body = get("patients", pid), txt(ctx.body, "body")
    if not body:
        fail(400, "validation", "message text is required")
    t = thread_for(pid)
    add_message(t, "PATIENT", p["name"], body)
    notify(pid, "CHAT", "New message from " + p["name"], body[:140])
    return thread_out(t)

def pt_propose(ctx, pid):
    p, t = get("patients", pid), thread_for(pid)
    pr = new_proposal(t, ctx.body, "PATIENT")
    notify(pid, "MEETING_PROPOSED", p["name"] + " proposed meeting times",
           "%s: %s" % (pr["localDate"], ", ".join(pr["slots"])))
    return thread_out(t)

def pt_accept(ctx, pid):
    p, t = get("patients", pid), thread_for(pid)
    m = accept_proposal(t, txt(ctx.body, "proposalId"), txt(ctx.body, "slot"))
    notify(pid, "MEETING_CONFIRMED", "Meeting confirmed with " + p["name"], "%s at %s" % (m["localDate"], m["slotHhmm"]))
    return thread_out(t)

def pt_cancel(ctx, pid):
    p, t = get("patients", pid), thread_for(pid)
    m = cancel_meeting(t, txt(ctx.body, "meetingId"))
    notify(pid, "MEETING_CANCELLED", p["name"] + " cancelled a meeting",
           "%s at %s was cancelled" % (m["localDate"], m["slotHhmm"]))
    return thread_out(t)

# ---------- guidance ----------
def check_article(a):
    if not all(a[k].strip() for k in ("titleEn", "titleUr", "bodyEn", "bodyUr")):
        fail(400, "fill_all_fields", "titles and bodies in both languages are required")
    if max(len(a["bodyEn"].split()), len(a["bodyUr"].split())) > 1500:
        fail(400, "too_many_words", "a body may have at most 1500 words")

def articles(ctx):
    st = (ctx.q.get("status") or "").strip().upper()
    return [article_out(a) for a in newest(S["articles"].values(), "updatedAt") if not st or a["status"] == st]

def create_article(ctx):
    b = ctx.body
    a = {k: b[k].strip() if isinstance(b.get(k), str) else "" for k in ("titleEn", "titleUr", "bodyEn", "bodyUr")}
    check_article(a)
    pub = b.get("publish") is True or txt(b, "status").upper() == "PUBLISHED"
    a.update(id=new_id("art"), category=txt(b, "category") or "general", status="PUBLISHED" if pub else "DRAFT",
             images=[], createdAt=now(), updatedAt=now())
    S["articles"][a["id"]] = a
    audit(ctx, "guidance.create", "article", a["id"], a["titleEn"])
    return article_out(a)

def update_article(ctx, aid):
    a, b = get("articles", aid), ctx.body
    new = {k: b[k].strip() if isinstance(b.get(k), str) else a[k] for k in ("titleEn", "titleUr", "bodyEn", "bodyUr")}
    check_article(new)
    a.update(new, category=txt(b, "category") or a["category"], updatedAt=now())
    audit(ctx, "guidance.update", "article", aid, a["titleEn"])
    return article_out(a)

def article_status(ctx, aid):
    a, st = get("articles", aid), txt(ctx.body, "status").upper()
    if st not in ("DRAFT", "PUBLISHED"):
        fail(400, "validation", "status must be DRAFT or PUBLISHED")
    a["status"], a["updatedAt"] = st, now()
    audit(ctx, "guidance.status", "article", aid, st)
    return article_out(a)

def renumber(a):
    for i, img in enumerate(sorted(a["images"], key=lambda i: i["position"])):
        img["position"] = i

def article_image(ctx, aid):
    a, b = get("articles", aid), ctx.body
    align, size = txt(b, "align") or "full", (txt(b, "size") or "MEDIUM").upper()
    if align not in ALIGNS or size not in SIZES:
        fail(400, "validation", "bad align or size")
    url = store_media(b.get("imageBase64"), b.get("contentType") or "image/jpeg", "guidance")
    img = {"id": new_id("img"), "url": url, "align": align, "size": size, "position": len(a["images"])}
    a["images"].append(img)
    a["updatedAt"] = now()
    audit(ctx, "guidance.image.add", "article", aid, img["id"])
    return {"image": dict(img, url=absu(url)), "marker": "{{img:%s}}" % img["id"], "images": images_out(a)}

def patch_image(ctx, aid, iid):
    a, b = get("articles", aid), ctx.body
    img = find(a["images"], iid, "image")
    align, size, move = txt(b, "align"), txt(b, "size").upper(), txt(b, "move")
    if (align and align not in ALIGNS) or (size and size not in SIZES) or (move and move not in ("up", "down")):
        fail(400, "validation", "bad align, size or move")
    img["align"], img["size"] = align or img["align"], size or img["size"]
    if move:
        renumber(a)
        other = next((i for i in a["images"] if i["position"] == img["position"] + (-1 if move == "up" else 1)), None)
        if other:
            other["position"], img["position"] = img["position"], other["position"]
    a["updatedAt"] = now()
    audit(ctx, "guidance.image.update", "article", aid, "%s %s" % (iid, json.dumps(b, sort_keys=True)))
    return {"images": images_out(a)}

def delete_image(ctx, aid, iid):
    a = get("articles", aid)
    a["images"].remove(find(a["images"], iid, "image"))
    renumber(a)
    a["updatedAt"] = now()
    audit(ctx, "guidance.image.delete", "article", aid, iid)
    return {"images": images_out(a)}

def delete_article(ctx, aid):
    a = get("articles", aid)
    del S["articles"][aid]
    audit(ctx, "guidance.delete", "article", aid, a["titleEn"])
    return {"ok": True}

# ---------- shop ----------
def upsert_product(ctx):
    b = ctx.body
    sku, kind, price, thr = txt(b, "sku"), txt(b, "kind") or "SIMPLE", as_num(b.get("pricePkr")), as_int(b.get("thresholdQty", 0))
    names = {k: txt(b, k) for k in ("nameEn", "nameUr")}
    if (not sku or not all(names.values()) or price is None or price <= 0 or kind not in ("SIMPLE", "BUNDLE")
            or thr is None or thr < 0):
        fail(400, "validation", "sku, kind, names, a price above 0 and a threshold are required")
    comps = [] if kind == "SIMPLE" or "components" in b else None  # a BUNDLE without the key keeps its components
    if kind == "BUNDLE" and "components" in b:
        if not isinstance(b["components"], list) or not all(isinstance(c, dict) for c in b["components"]):
            fail(400, "validation", "components must be a list of {componentSku, qty}")
        for c in b["components"]:
            csku, qty = txt(c, "componentSku"), as_int(c.get("qty", 1))
            if qty is None or qty < 1:
                fail(400, "validation", "component qty must be 1 or more")
            if csku == sku or not any(x["sku"] == csku for x in S["products"].values()):
                fail(400, "unknown_component", "unknown component sku: " + csku)
            comps.append({"componentSku": csku, "qty": qty})
    p = next((x for x in S["products"].values() if x["sku"] == sku), None)
    created = p is None
    if created:
        p = {"id": new_id("prod"), "sku": sku, "active": True, "stockQty": 0, "imageUrl": None, "components": [],
             "descriptionEn": "", "descriptionUr": "", "createdAt": now()}
        S["products"][p["id"]] = p
    p.update(names, kind=kind, pricePkr=price, thresholdQty=thr)
    p.update({k: b[k] for k in ("descriptionEn", "descriptionUr") if isinstance(b.get(k), str)})
    if comps is not None:
        p["components"] = comps
    if txt(b, "imageUrl"):
        p["imageUrl"] = txt(b, "imageUrl")
    audit(ctx, "product.create" if created else "product.update", "product", p["id"], sku)
    return product_out(p)

def product_image(ctx):
    p = get("products", txt(ctx.body, "productId"))
    p["imageUrl"] = store_media(ctx.body.get("imageBase64"), ctx.body.get("contentType") or "image/jpeg", "product")
    audit(ctx, "product.image", "product", p["id"], p["sku"])
    return product_out(p)

def delete_product(ctx, pid):
    p = get("products", pid)
    if any(i["productId"] == pid for o in S["orders"].values() for i in o["items"]):
        p["active"] = False
        audit(ctx, "product.delete", "product", pid, "soft: %s" % p["sku"])
        return {"soft": True, "message": "Removed from shop (kept for order history)", "product": product_out(p)}
    del S["products"][pid]
    audit(ctx, "product.delete", "product", pid, "hard: %s" % p["sku"])
    return {"soft": False}

def restore_product(ctx, pid):
    p = get("products", pid)
    p["active"] = True
    audit(ctx, "product.restore", "product", pid, p["sku"])
    return product_out(p)

def adjust(ctx):
    b = ctx.body
    p, delta = get("products", txt(b, "productId")), as_int(b.get("qtyDelta"))
    if delta is None or delta == 0:
        fail(400, "validation", "qtyDelta must be a whole number other than 0")
    if p["stockQty"] + delta < 0:
        fail(409, "insufficient_stock", "only %d in stock" % p["stockQty"])
    p["stockQty"] += delta
    audit(ctx, "inventory.adjust", "product", p["id"], "%+d -> %d %s" % (delta, p["stockQty"], txt(b, "note")))
    return balance_out(p)

def fulfilment(ctx, oid):
    o, st = get("orders", oid), txt(ctx.body, "status").upper()
    if st not in FULFIL:
        fail(400, "validation", "unknown fulfilment status")
    if st not in ALLOWED_NEXT.get(o["fulfilmentStatus"], []):
        fail(409, "bad_transition", "cannot move from %s to %s" % (o["fulfilmentStatus"], st))
    audit(ctx, "order.fulfilment", "order", oid, "%s -> %s" % (o["fulfilmentStatus"], st))
    o["fulfilmentStatus"] = st
    return order_out(o)

def mark_paid(ctx, oid):
    o = get("orders", oid)
    if o["paymentStatus"] != "PAID":
        o["paymentStatus"] = "PAID"
        audit(ctx, "order.paid", "order", oid, "PAID")
    return order_out(o)

# ---------- staff users (admin) ----------
def check_care(u):
    if (len(u.get("careDegree") or "") < 2 or len(u.get("careExperience") or "") < 2
            or not (u.get("careCertificateUrl") or "").strip()):
        fail(400, "care_profile_required", "CARE staff need a degree, experience and a certificate")

def sole_admin(u):
    return u["role"] == "ADMIN" and u["active"] and active_admin_ids() == [u["id"]]

def create_user(ctx):
    b = ctx.body
    email, name, pw, role = txt(b, "email").lower(), txt(b, "displayName"), b.get("password"), txt(b, "role")
    if not email or not name or not isinstance(pw, str) or len(pw) < 8:
        fail(400, "fill_required", "e-mail, name and a password of 8+ characters are required")
    if role not in ROLES or "@" not in email:
        fail(400, "validation", "bad role or e-mail")
    care = {k: txt(b, k) for k in ("careDegree", "careExperience", "careCertificateUrl", "careSpecialty", "careLicenseNo")}
    if role == "CARE":
        check_care(care)
    if user_by_email(email):
        fail(409, "email_taken", "that e-mail is already in use")
    u = dict(care, id=new_id("u"), email=email, displayName=name, password=pw, role=role, active=True,
             lastLoginAt=None, timezone=None, createdAt=now())
    S["users"][u["id"]] = u
    audit(ctx, "staff.create", "staff", u["id"], "%s %s" % (email, role))
    return user_out(u)

def set_role(ctx, uid):
    u, role, reason = get("users", uid), txt(ctx.body, "role"), txt(ctx.body, "reason")
    if role not in ROLES or not reason:
        fail(400, "validation", "a valid role and a reason are required")
    if role != "ADMIN" and sole_admin(u):
        fail(409, "sole_admin", "this is the only active admin")
    old, u["role"] = u["role"], role
    audit(ctx, "staff.role", "staff", uid, "%s -> %s: %s" % (old, role, reason))
    return user_out(u)

def set_user_active(ctx, uid):
    u, v = get("users", uid), flag(ctx.body, "active")
    if not v and sole_admin(u):
        fail(409, "sole_admin", "this is the only active admin")
    u["active"] = v
    audit(ctx, "staff.active", "staff", uid, "active=%s" % str(v).lower())
    return user_out(u)

def care_profile(ctx, uid):
    u, b = get("users", uid), ctx.body
    new = {k: txt(b, k) for k in ("careDegree", "careExperience", "careCertificateUrl")}
    check_care(new)
    new.update({k: txt(b, k) for k in ("careSpecialty", "careLicenseNo") if txt(b, k)})
    u.update(new)
    audit(ctx, "staff.care_profile", "staff", uid)
    return user_out(u)

def certificate(ctx):
    b = ctx.body
    url = store_media(b.get("fileBase64"), b.get("contentType") or "image/jpeg", "cert")
    if txt(b, "staffId"):  # an existing user's new certificate is on file at once
        get("users", txt(b, "staffId"))["careCertificateUrl"] = url
    audit(ctx, "staff.certificate", "staff", txt(b, "staffId") or txt(b, "tempKey") or None, url)
    return {"certificateUrl": absu(url)}

def delete_user(ctx, uid):
    u = get("users", uid)
    if uid == ctx.user["id"] or sole_admin(u):
        fail(409, "sole_admin", "you cannot remove yourself or the only active admin")
    del S["users"][uid]
    for a in S["assignments"].values():
        if a["staffId"] == uid and not a.get("endedAt"):
            a["endedAt"] = now()
    S["tokens"] = {t: i for t, i in S["tokens"].items() if i != uid}
    S["notifications"] = [n for n in S["notifications"] if n["staffId"] != uid]
    audit(ctx, "staff.delete", "staff", uid, u["email"])
    return {"ok": True}

# ---------- app update and stub control ----------
def manifest(ctx=None):
    v = S["version"]
    return {"versionCode": v, "versionName": "1.0.%d" % v, "apkUrl": BASE + "/downloads/Sehat-Staff-debug.apk",
            "notes": "Stand-in build %d from the stub server." % v}

def set_version(ctx):
    v = as_int(ctx.body.get("versionCode"))
    if v is None or v <= 0:
        fail(400, "validation", "versionCode must be a positive whole number")
    S["version"] = v
    return manifest()

def set_mail(ctx):
    mode = txt(ctx.body, "mode")
    if mode not in ("ok", "down", "failing"):
        fail(400, "validation", "mode must be ok, down or failing")
    S["mail"] = mode
    return {"ok": True, "mode": mode}

def outbox_latest(ctx):
    email = (ctx.q.get("email") or "").strip().lower()
    m = next((m for m in reversed(S["outbox"]) if not email or m["to"] == email), None)
    if m is None:
        fail(404, "not_found", "no mail for that address")
    return {"to": m["to"], "code": m["code"], "at": m["at"]}

def media(ctx, name):
    if name not in S["media"]:
        fail(404, "not_found", "no such file")
    return Raw(*S["media"][name])

ID = "([^/]+)"
ROUTES = [(m, re.compile("^" + p + "$"), roles, fn) for m, p, roles, fn in [
    ("GET", P + "/health", None, lambda ctx: {"ok": True}),
    ("POST", P + "/staff/login", None, login),
    ("POST", P + "/staff/login/verify", None, verify),
    ("GET", P + "/staff/me", ANY, lambda ctx: user_out(ctx.user)),
    ("PATCH", P + "/staff/me/timezone", ANY, set_timezone),
    ("GET", P + "/staff/ops/dashboard", ANY, dashboard),
    ("GET", P + "/staff/notifications", ANY, lambda ctx: [notif_out(n) for n in my_notifs(ctx)]),
    ("POST", P + "/staff/notifications/read-all", ANY, notifications_read_all),
    ("POST", P + "/staff/notifications/" + ID + "/read", ANY, notification_read),
    ("GET", P + "/staff/patients", CLIN, my_patients),
    ("GET", P + "/staff/patients/directory", ADM, directory),
    ("GET", P + "/staff/patients/assignments", CLIN, assignments),
    ("POST", P + "/staff/patients/assign", ADM, assign),
    ("POST", P + "/staff/patients/assignments/" + ID + "/end", ADM, end_assignment),
    ("PATCH", P + "/staff/patients/" + ID + "/active", ADM, set_patient_active),
    ("DELETE", P + "/staff/patients/" + ID, ADM, delete_patient),
    ("GET", P + "/staff/patients/" + ID, CLIN, chart),
    ("POST", P + "/staff/patients/" + ID + "/annotations", CLIN, add_note),
    ("POST", P + "/staff/patients/" + ID + "/care-tips", CLIN, add_tip),
    ("PATCH", P + "/staff/patients/" + ID + "/care-tips/" + ID, CLIN, hide_tip),
    ("POST", P + "/staff/patients/" + ID + "/medications/plans", CLIN, add_plan),
    ("PATCH", P + "/staff/patients/" + ID + "/medications/plans/" + ID, CLIN, update_plan),
    ("POST", P + "/staff/chat/open", CLIN, chat_open),
    ("POST", P + "/staff/chat/" + ID + "/messages", CLIN, chat_action("chat.message", chat_message)),
    ("POST", P + "/staff/chat/" + ID + "/audio", CLIN, chat_action("chat.audio", chat_audio)),
    ("POST", P + "/staff/chat/" + ID + "/proposals", CLIN, chat_action("chat.propose", chat_propose)),
    ("POST", P + "/staff/chat/" + ID + "/proposals/" + ID + "/accept", CLIN, chat_action("chat.accept", chat_accept)),
    ("POST", P + "/staff/chat/" + ID + "/meetings/" + ID + "/cancel", CLIN, chat_action("chat.meeting.cancel", chat_cancel)),
    ("POST", P + "/staff/chat/" + ID + "/meetings/" + ID + "/dismiss", CLIN, chat_action("chat.meeting.dismiss", chat_dismiss)),
    ("POST", P + "/staff/chat/" + ID + "/clear-chat", CLIN, chat_action("chat.clear", chat_clear)),
    ("POST", P + "/staff/chat/" + ID + "/clear-meetings", CLIN, chat_action("chat.clear_meetings", chat_clear_meetings)),
    ("GET", P + "/staff/guidance/articles", CLIN, articles),
    ("POST", P + "/staff/guidance/articles", CLIN, create_article),
    ("PATCH", P + "/staff/guidance/articles/" + ID, CLIN, update_article),
    ("DELETE", P + "/staff/guidance/articles/" + ID, CLIN, delete_article),
    ("PATCH", P + "/staff/guidance/articles/" + ID + "/status", CLIN, article_status),
    ("POST", P + "/staff/guidance/articles/" + ID + "/image", CLIN, article_image),
    ("PATCH", P + "/staff/guidance/articles/" + ID + "/images/" + ID, CLIN, patch_image),
    ("DELETE", P + "/staff/guidance/articles/" + ID + "/images/" + ID, CLIN, delete_image),
    ("GET", P + "/staff/products", SHOPR, lambda ctx: [product_out(p) for p in sorted(S["products"].values(), key=lambda p: p["sku"])]),
    ("POST", P + "/staff/products", SHOPR, upsert_product),
    ("POST", P + "/staff/products/image", SHOPR, product_image),
    ("GET", P + "/staff/products/" + ID, SHOPR, lambda ctx, pid: product_out(get("products", pid))),
    ("DELETE", P + "/staff/products/" + ID, SHOPR, delete_product),
    ("POST", P + "/staff/products/" + ID + "/restore", SHOPR, restore_product),
    ("GET", P + "/staff/inventory/balances", SHOPR, lambda ctx: [balance_out(p) for p in sorted(S["products"].values(), key=lambda p: p["sku"]) if p["active"]]),
    ("POST", P + "/staff/inventory/adjust", SHOPR, adjust),
    ("GET", P + "/staff/orders", SHOPR, lambda ctx: [order_out(o) for o in newest(S["orders"].values())]),
    ("PATCH", P + "/staff/orders/" + ID + "/fulfilment", SHOPR, fulfilment),
    ("POST", P + "/staff/orders/" + ID + "/mark-paid-placeholder", SHOPR, mark_paid),
    ("GET", P + "/staff/users", ADM, lambda ctx: [user_out(u) for u in sorted(S["users"].values(), key=lambda u: u["createdAt"])]),
    ("POST", P + "/staff/users", ADM, create_user),
    ("POST", P + "/staff/users/certificate", ADM, certificate),
    ("PATCH", P + "/staff/users/" + ID + "/role", ADM, set_role),
    ("PATCH", P + "/staff/users/" + ID + "/active", ADM, set_user_active),
    ("PATCH", P + "/staff/users/" + ID + "/care-profile", ADM, care_profile),
    ("DELETE", P + "/staff/users/" + ID, ADM, delete_user),
    ("GET", P + "/staff/audit", ADM, lambda ctx: newest(S["audit"], "at")),
    ("GET", P + "/staff/reports/ops", ADM, ops_report),
    ("GET", P + "/app-version/staff", None, manifest),
    ("GET", "/downloads/sehat-staff-version.json", None, manifest),
    ("GET", "/downloads/Sehat-Staff-debug.apk", None, lambda ctx: Raw(APK, "application/vnd.android.package-archive")),
    ("GET", "/media/" + ID, None, media),
    ("GET", "/stub/outbox", None, lambda ctx: list(S["outbox"])),
    ("GET", "/stub/outbox/latest", None, outbox_latest),
    ("POST", "/stub/reset", None, lambda ctx: reset() or {"ok": True}),
    ("POST", "/stub/mail", None, set_mail),
    ("POST", "/stub/app-version", None, set_version),
    ("POST", "/stub/patient/" + ID + "/message", None, pt_message),
    ("POST", "/stub/patient/" + ID + "/propose", None, pt_propose),
    ("POST", "/stub/patient/" + ID + "/accept", None, pt_accept),
    ("POST", "/stub/patient/" + ID + "/cancel", None, pt_cancel),
]]

class Ctx:
    def __init__(self, q, body, user):
        self.q, self.body, self.user = q, body, user

def dispatch(method, path, q, raw, auth):
    route = next(((rx.match(path), roles, fn) for m, rx, roles, fn in ROUTES if m == method and rx.match(path)), None)
    if route is None:
        fail(404, "not_found", "no such endpoint")
    match, roles, fn = route
    user = None
    if roles is not None:
        tok = auth[7:].strip() if auth[:7].lower() == "bearer " else ""
        user = S["users"].get(S["tokens"].get(tok, ""))
        if user is None or not user["active"]:
            fail(401, "unauthorized", "sign in again")
        if user["role"] not in roles:
            fail(403, "forbidden", "your role cannot do this")
    body = {}
    if method in ("POST", "PATCH") and raw.strip():
        try:
            body = json.loads(raw.decode("utf-8"))
        except (ValueError, UnicodeDecodeError):
            fail(400, "validation", "body is not valid JSON")
        if not isinstance(body, dict):
            fail(400, "validation", "body must be a JSON object")
    return fn(Ctx(q, body, user), *match.groups())

class Handler(BaseHTTPRequestHandler):
    server_version = "SehatStaffStub/1.0"

    def log_message(self, fmt, *args):
        pass

    def handle_any(self):
        global BASE
        parts = urlsplit(self.path)
        path = parts.path.rstrip("/") or "/"
        q = {k: v[-1] for k, v in parse_qs(parts.query).items()}
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n > 0 else b""
        status = 200
        try:
            with LOCK:
                BASE = "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % OPTS.port)
                res = dispatch(self.command, path, q, raw, self.headers.get("Authorization") or "")
                out = res if isinstance(res, Raw) else jraw(res)
        except ApiError as e:
            status, out = e.status, jraw({"message_key": e.key, "message": e.message})
        except Exception:
            traceback.print_exc()
            status, out = 500, jraw({"message_key": "server_error", "message": "stub error"})
        self.send_response(status)
        self.send_header("Content-Type", out.ctype)
        self.send_header("Content-Length", str(len(out.data)))
        self.send_header("Cache-Control", "no-store")
        self.end_headers()
        self.wfile.write(out.data)

    do_GET = do_POST = do_PATCH = do_DELETE = do_PUT = handle_any

class Server(ThreadingHTTPServer):
    daemon_threads = True
    request_queue_size = 128  # the default backlog of 5 drops connections when many clients connect at once

def main():
    global OPTS
    ap = argparse.ArgumentParser(description="Stand-in for the Sehat staff API server (development and tests).")
    ap.add_argument("port", type=int)
    ap.add_argument("--version-code", type=int, default=42)
    ap.add_argument("--seed", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json"))
    OPTS = ap.parse_args()
    reset()
    srv = Server(("127.0.0.1", OPTS.port), Handler)
    OPTS.port = srv.server_address[1]
    print("listening on 127.0.0.1:%d" % OPTS.port, flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())
