/*
 * Exposes the staff backend's HTTP endpoints as suspend functions that return org.json objects or
 * arrays. Each public method builds a path and, where needed, a JSON body, then calls one of
 * getObj, getArr, post, patch or delete. Those helpers switch to Dispatchers.IO and call raw,
 * which makes a blocking OkHttp call, adds a Bearer header when a token is given, and turns any
 * non-2xx reply into an IllegalStateException carrying the server's message. The reply text is
 * then parsed into JSON. The only shared state is one OkHttpClient and the base URL, both fixed at
 * construction, and the login calls are the only endpoint calls made with no token.
 */
package com.solmetro.staff.data

import com.solmetro.staff.BuildConfig
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Staff HTTP client; the session token is sent as a Bearer header. */
class StaffApi(private val baseUrl: String = BuildConfig.API_BASE_URL.trimEnd('/')) {
  /**
   * One client serves every call, so OkHttp's connection pool is reused across requests; a connect
   * taking over 30 s or a read stalled over 45 s fails with an IOException from execute in raw.
   */
  private val client =
    OkHttpClient.Builder()
      .connectTimeout(30, TimeUnit.SECONDS)
      .readTimeout(45, TimeUnit.SECONDS)
      .build()
  /**
   * Media type attached to every POST and PATCH body that raw builds.
   */
  private val json = "application/json; charset=utf-8".toMediaType()

  /**
   * The null token means raw sends no Authorization header.
   */
  suspend fun health(): JSONObject = getObj("/health", null)

  suspend fun loginStart(email: String, password: String): JSONObject =
    post("/staff/login", JSONObject().put("email", email.trim().lowercase()).put("password", password), null)

  /**
   * Uses the same email normalisation as loginStart so both steps send the same address; only the
   * code is trimmed.
   */
  suspend fun loginVerify(email: String, password: String, code: String): JSONObject =
    post(
      "/staff/login/verify",
      JSONObject().put("email", email.trim().lowercase()).put("password", password).put("code", code.trim()),
      null,
    )

  suspend fun me(token: String): JSONObject = getObj("/staff/me", token)

  suspend fun opsDashboard(token: String): JSONObject = getObj("/staff/ops/dashboard", token)

  suspend fun myPatients(token: String): JSONArray = getArr("/staff/patients", token)

  suspend fun patientDirectory(token: String, q: String = "", includeInactive: Boolean = false): JSONArray {
    // Builds the query string from zero, one or two parameters; with none the path gets no "?" at
    // all.
    val params = mutableListOf<String>()
    // A search shorter than two characters after trimming is dropped, so " a " sends no q.
    // URLEncoder uses form encoding, so "ali khan" becomes "q=ali+khan".
    if (q.trim().length >= 2) params += "q=" + URLEncoder.encode(q.trim(), "UTF-8")
    // For example, q = "ab" with includeInactive = true gives "?q=ab&includeInactive=1".
    if (includeInactive) params += "includeInactive=1"
    val qs = if (params.isEmpty()) "" else "?" + params.joinToString("&")
    return getArr("/staff/patients/directory$qs", token)
  }

  /**
   * patientId is placed into the path unencoded, as are the ids in every other path template
   * below.
   */
  suspend fun setPatientActive(token: String, patientId: String, active: Boolean): JSONObject =
    patch("/staff/patients/$patientId/active", JSONObject().put("active", active), token)

  suspend fun deletePatient(token: String, patientId: String): JSONObject =
    delete("/staff/patients/$patientId", token)

  suspend fun patientAssignments(token: String): JSONArray = getArr("/staff/patients/assignments", token)

  /**
   * A blank or whitespace-only reason is replaced by "care assignment" before sending.
   */
  suspend fun assignPatient(
    token: String,
    patientId: String,
    staffId: String,
    reason: String,
  ): JSONObject =
    post(
      "/staff/patients/assign",
      JSONObject()
        .put("patientId", patientId)
        .put("staffId", staffId)
        .put("reason", reason.ifBlank { "care assignment" }),
      token,
    )

  suspend fun endAssignment(token: String, assignmentId: String): JSONObject =
    post("/staff/patients/assignments/$assignmentId/end", JSONObject(), token)

  suspend fun patientChart(token: String, patientId: String): JSONObject =
    getObj("/staff/patients/$patientId", token)

  suspend fun addCareNote(token: String, patientId: String, note: String): JSONObject =
    post("/staff/patients/$patientId/annotations", JSONObject().put("note", note), token)

  suspend fun sendCareTip(token: String, patientId: String, title: String, body: String): JSONObject =
    post("/staff/patients/$patientId/care-tips", JSONObject().put("title", title).put("body", body), token)

  /**
   * Sends an empty object, so the path alone tells the server which tip is meant.
   */
  suspend fun hideCareTip(token: String, patientId: String, tipId: String): JSONObject =
    patch("/staff/patients/$patientId/care-tips/$tipId", JSONObject(), token)

  suspend fun createMedPlan(
    token: String,
    patientId: String,
    medicineName: String,
    doseText: String,
    scheduleTimes: List<String>,
    startDate: String,
  ): JSONObject {
    // scheduleTimes are copied in list order; an empty list sends an empty array.
    val times = JSONArray()
    scheduleTimes.forEach { times.put(it) }
    // daysOfWeek is always the full list 0 to 6, since the caller cannot pass days.
    val days = JSONArray().apply { for (d in 0..6) put(d) }
    return post(
      "/staff/patients/$patientId/medications/plans",
      JSONObject()
        .put("medicineName", medicineName)
        .put("doseText", doseText)
        .put("scheduleTimes", times)
        .put("daysOfWeek", days)
        .put("startDate", startDate),
      token,
    )
  }

  /**
   * Removal is a PATCH that sets active to false rather than a DELETE request.
   */
  suspend fun removeMedPlan(token: String, patientId: String, planId: String): JSONObject =
    patch("/staff/patients/$patientId/medications/plans/$planId", JSONObject().put("active", false), token)

  /**
   * A null or blank status gives the unfiltered list; any other value is form-encoded into the
   * query.
   */
  suspend fun guidanceArticles(token: String, status: String? = null): JSONArray {
    val path =
      if (status.isNullOrBlank()) "/staff/guidance/articles"
      else "/staff/guidance/articles?status=" + URLEncoder.encode(status, "UTF-8")
    return getArr(path, token)
  }

  /**
   * status and publish come from the same flag: publish = true sends "PUBLISHED" and true, and
   * false sends "DRAFT" and false.
   */
  suspend fun createGuidanceArticle(
    token: String,
    titleEn: String,
    titleUr: String,
    bodyEn: String,
    bodyUr: String,
    category: String = "general",
    publish: Boolean = false,
  ): JSONObject =
    post(
      "/staff/guidance/articles",
      JSONObject()
        .put("titleEn", titleEn)
        .put("titleUr", titleUr)
        .put("bodyEn", bodyEn)
        .put("bodyUr", bodyUr)
        .put("category", category)
        .put("status", if (publish) "PUBLISHED" else "DRAFT")
        .put("publish", publish),
      token,
    )

  /**
   * Sends only text and category; the article's status is changed separately through
   * setGuidanceStatus.
   */
  suspend fun updateGuidanceArticle(
    token: String,
    id: String,
    titleEn: String,
    titleUr: String,
    bodyEn: String,
    bodyUr: String,
    category: String,
  ): JSONObject =
    patch(
      "/staff/guidance/articles/$id",
      JSONObject()
        .put("titleEn", titleEn)
        .put("titleUr", titleUr)
        .put("bodyEn", bodyEn)
        .put("bodyUr", bodyUr)
        .put("category", category),
      token,
    )

  suspend fun setGuidanceStatus(token: String, id: String, status: String): JSONObject =
    patch("/staff/guidance/articles/$id/status", JSONObject().put("status", status), token)

  suspend fun uploadGuidanceImage(
    token: String,
    id: String,
    imageBase64: String,
    contentType: String = "image/jpeg",
    align: String = "full",
    size: String = "MEDIUM",
  ): JSONObject =
    post(
      "/staff/guidance/articles/$id/image",
      JSONObject()
        .put("imageBase64", imageBase64)
        .put("contentType", contentType)
        .put("align", align)
        .put("size", size),
      token,
    )

  /**
   * Only the arguments that are not null go into the body. A call with just size = "LARGE" sends
   * {"size":"LARGE"}, and a call with all three null sends {}.
   */
  suspend fun patchGuidanceImage(
    token: String,
    articleId: String,
    imageId: String,
    align: String? = null,
    size: String? = null,
    move: String? = null,
  ): JSONObject {
    val o = JSONObject()
    if (align != null) o.put("align", align)
    if (size != null) o.put("size", size)
    if (move != null) o.put("move", move)
    return patch("/staff/guidance/articles/$articleId/images/$imageId", o, token)
  }

  suspend fun deleteGuidanceImage(token: String, articleId: String, imageId: String): JSONObject =
    delete("/staff/guidance/articles/$articleId/images/$imageId", token)

  suspend fun deleteGuidanceArticle(token: String, id: String): JSONObject =
    delete("/staff/guidance/articles/$id", token)

  suspend fun products(token: String): JSONArray = getArr("/staff/products", token)

  suspend fun product(token: String, id: String): JSONObject = getObj("/staff/products/$id", token)

  suspend fun upsertProduct(
    token: String,
    sku: String,
    kind: String,
    pricePkr: Double,
    thresholdQty: Int,
    nameEn: String,
    nameUr: String,
    descriptionEn: String = "",
    descriptionUr: String = "",
    components: List<Pair<String, Int>> = emptyList(),
    imageUrl: String? = null,
  ): JSONObject {
    // sku and both names are trimmed, but the two descriptions are sent as given.
    val body =
      JSONObject()
        .put("sku", sku.trim())
        .put("kind", kind)
        .put("pricePkr", pricePkr)
        .put("thresholdQty", thresholdQty)
        .put("nameEn", nameEn.trim())
        .put("nameUr", nameUr.trim())
        .put("descriptionEn", descriptionEn)
        .put("descriptionUr", descriptionUr)
    // imageUrl is sent trimmed, and only when it is not null or blank.
    if (!imageUrl.isNullOrBlank()) body.put("imageUrl", imageUrl.trim())
    // Components are sent only when kind is exactly "BUNDLE" and the list is not empty; they are
    // ignored for any other kind. For example, [("A1", 2)] becomes
    // [{"componentSku":"A1","qty":2}].
    if (kind == "BUNDLE" && components.isNotEmpty()) {
      val arr = JSONArray()
      components.forEach { (compSku, qty) ->
        arr.put(JSONObject().put("componentSku", compSku).put("qty", qty))
      }
      body.put("components", arr)
    }
    // The body carries no product id, so sku is the only identifier in the request.
    return post("/staff/products", body, token)
  }

  suspend fun uploadProductImage(
    token: String,
    productId: String,
    imageBase64: String,
    contentType: String = "image/jpeg",
  ): JSONObject =
    post(
      "/staff/products/image",
      JSONObject()
        .put("productId", productId)
        .put("imageBase64", imageBase64)
        .put("contentType", contentType),
      token,
    )

  suspend fun deleteProduct(token: String, id: String): JSONObject = delete("/staff/products/$id", token)

  suspend fun restoreProduct(token: String, id: String): JSONObject =
    post("/staff/products/$id/restore", JSONObject(), token)

  suspend fun inventoryBalances(token: String): JSONArray = getArr("/staff/inventory/balances", token)

  suspend fun inventoryAdjust(token: String, productId: String, qtyDelta: Int, note: String): JSONObject =
    post(
      "/staff/inventory/adjust",
      JSONObject().put("productId", productId).put("qtyDelta", qtyDelta).put("note", note),
      token,
    )

  suspend fun staffOrders(token: String): JSONArray = getArr("/staff/orders", token)

  suspend fun setOrderFulfilment(token: String, orderId: String, status: String): JSONObject =
    patch(
      "/staff/orders/$orderId/fulfilment",
      JSONObject().put("status", status),
      token,
    )

  suspend fun markOrderPaid(token: String, orderId: String): JSONObject =
    post("/staff/orders/$orderId/mark-paid-placeholder", JSONObject(), token)

  suspend fun staffUsers(token: String): JSONArray = getArr("/staff/users", token)

  suspend fun createStaffUser(
    token: String,
    email: String,
    displayName: String,
    password: String,
    role: String,
    careDegree: String? = null,
    careExperience: String? = null,
    careCertificateUrl: String? = null,
    careSpecialty: String? = null,
    careLicenseNo: String? = null,
  ): JSONObject {
    // mfaEnabled is always true, whatever the caller passes.
    val body =
      JSONObject()
        .put("email", email.trim().lowercase())
        .put("displayName", displayName.trim())
        .put("password", password)
        .put("role", role)
        .put("mfaEnabled", true)
    // The care fields are added only when role is exactly "CARE". org.json's put with a null value
    // removes the key, so a null degree, experience or certificate URL is simply left out.
    if (role == "CARE") {
      body.put("careDegree", careDegree)
      body.put("careExperience", careExperience)
      body.put("careCertificateUrl", careCertificateUrl)
      // Specialty and licence number are left out when blank, not only when null.
      if (!careSpecialty.isNullOrBlank()) body.put("careSpecialty", careSpecialty)
      if (!careLicenseNo.isNullOrBlank()) body.put("careLicenseNo", careLicenseNo)
    }
    return post("/staff/users", body, token)
  }

  suspend fun setStaffRole(token: String, id: String, role: String, reason: String): JSONObject =
    patch(
      "/staff/users/$id/role",
      JSONObject().put("role", role).put("reason", reason),
      token,
    )

  suspend fun setStaffActive(token: String, id: String, active: Boolean): JSONObject =
    patch(
      "/staff/users/$id/active",
      JSONObject().put("active", active),
      token,
    )

  suspend fun updateCareProfile(
    token: String,
    id: String,
    careDegree: String,
    careExperience: String,
    careCertificateUrl: String,
    careSpecialty: String? = null,
    careLicenseNo: String? = null,
  ): JSONObject {
    val body =
      JSONObject()
        .put("careDegree", careDegree)
        .put("careExperience", careExperience)
        .put("careCertificateUrl", careCertificateUrl)
    // The three required care fields are always sent, but specialty and licence number are added
    // only when not blank.
    if (!careSpecialty.isNullOrBlank()) body.put("careSpecialty", careSpecialty)
    if (!careLicenseNo.isNullOrBlank()) body.put("careLicenseNo", careLicenseNo)
    return patch("/staff/users/$id/care-profile", body, token)
  }

  suspend fun uploadStaffCertificate(
    token: String,
    staffId: String?,
    tempKey: String?,
    fileBase64: String,
    contentType: String = "image/jpeg",
  ): JSONObject {
    val body =
      JSONObject()
        .put("fileBase64", fileBase64)
        .put("contentType", contentType)
    // staffId and tempKey are each optional and independent, so a call may send either one, both
    // or neither.
    if (!staffId.isNullOrBlank()) body.put("staffId", staffId)
    if (!tempKey.isNullOrBlank()) body.put("tempKey", tempKey)
    return post("/staff/users/certificate", body, token)
  }

  suspend fun deleteStaffUser(token: String, id: String): JSONObject =
    delete("/staff/users/$id", token)

  suspend fun auditLog(token: String): JSONArray = getArr("/staff/audit", token)

  suspend fun opsReport(token: String): JSONObject = getObj("/staff/reports/ops", token)

  suspend fun updateTimezone(token: String, timezone: String, source: String): JSONObject =
    patch("/staff/me/timezone", JSONObject().put("timezone", timezone).put("source", source), token)

  suspend fun markNotificationRead(token: String, id: String): JSONObject =
    post("/staff/notifications/$id/read", JSONObject(), token)

  suspend fun markAllNotificationsRead(token: String): JSONObject =
    post("/staff/notifications/read-all", JSONObject(), token)

  /** Opens (or creates) the care thread with a patient: {"thread": {..., "messages", "proposals", "meetings"}}. */
  suspend fun openChat(token: String, patientId: String): JSONObject =
    post("/staff/chat/open", JSONObject().put("patientId", patientId), token)

  suspend fun chatSendText(token: String, threadId: String, body: String): JSONObject =
    post("/staff/chat/$threadId/messages", JSONObject().put("body", body), token)

  suspend fun chatSendAudio(token: String, threadId: String, audioBase64: String, contentType: String): JSONObject =
    post("/staff/chat/$threadId/audio", JSONObject().put("audioBase64", audioBase64).put("contentType", contentType), token)

  /**
   * JSONArray(slots) keeps the slot order. A null parentId drops that key from the body, because
   * org.json removes a key that is put with a null value.
   */
  suspend fun chatPropose(
    token: String,
    threadId: String,
    localDate: String,
    slots: List<String>,
    parentId: String?,
    counter: Boolean,
  ): JSONObject =
    post(
      "/staff/chat/$threadId/proposals",
      JSONObject().put("localDate", localDate).put("slots", JSONArray(slots)).put("parentId", parentId).put("counter", counter),
      token,
    )

  suspend fun chatAccept(token: String, threadId: String, proposalId: String, slot: String): JSONObject =
    post("/staff/chat/$threadId/proposals/$proposalId/accept", JSONObject().put("slot", slot), token)

  suspend fun chatCancelMeeting(token: String, threadId: String, meetingId: String, reason: String): JSONObject =
    post("/staff/chat/$threadId/meetings/$meetingId/cancel", JSONObject().put("reason", reason), token)

  suspend fun chatDismissMeeting(token: String, threadId: String, meetingId: String): JSONObject =
    post("/staff/chat/$threadId/meetings/$meetingId/dismiss", JSONObject(), token)

  suspend fun chatClearChatHistory(token: String, threadId: String): JSONObject =
    post("/staff/chat/$threadId/clear-chat", JSONObject(), token)

  suspend fun chatClearMeetingHistory(token: String, threadId: String): JSONObject =
    post("/staff/chat/$threadId/clear-meetings", JSONObject(), token)

  /**
   * Used for endpoints that reply with a JSON object; a body that is blank or not an object
   * becomes {} or {"raw": ...} through parseObj.
   */
  private suspend fun getObj(path: String, token: String?) =
    withContext(Dispatchers.IO) { parseObj(raw(path, "GET", null, token)) }

  /**
   * Used for endpoints that reply with a JSON array, with the same network handling as getObj.
   */
  private suspend fun getArr(path: String, token: String?) =
    withContext(Dispatchers.IO) {
      val s = raw(path, "GET", null, token)
      try {
        JSONArray(s)
      } catch (e: Exception) {
        // A successful reply that is not an array is read as an object. Its message_key becomes
        // the exception text, so {"message_key":"forbidden"} throws "forbidden". Non-JSON text
        // parses as {"raw": ...}, which has no message_key, so it throws "bad_array".
        throw IllegalStateException(parseObj(s).optString("message_key").ifBlank { "bad_array" })
      }
    }

  /**
   * The body is serialised to text here, and raw sends that string unchanged.
   */
  private suspend fun post(path: String, body: JSONObject, token: String?) =
    withContext(Dispatchers.IO) { parseObj(raw(path, "POST", body.toString(), token)) }

  private suspend fun patch(path: String, body: JSONObject, token: String?) =
    withContext(Dispatchers.IO) { parseObj(raw(path, "PATCH", body.toString(), token)) }

  private suspend fun delete(path: String, token: String?) =
    withContext(Dispatchers.IO) { parseObj(raw(path, "DELETE", null, token)) }

  /**
   * raw is blocking; every caller reaches it through withContext(Dispatchers.IO), so it never runs
   * on the calling dispatcher.
   */
  private fun raw(path: String, method: String, body: String?, token: String?): String {
    // baseUrl has its trailing slashes trimmed in the constructor and every path starts with "/",
    // so the joined URL has exactly one slash between them.
    val b = Request.Builder().url(baseUrl + path)
    // A null or blank token sends the request without an Authorization header.
    if (!token.isNullOrBlank()) b.header("Authorization", "Bearer $token")
    // POST and PATCH send "{}" when body is null. Any other method name throws
    // IllegalStateException("method") before a request is made.
    when (method) {
      "GET" -> b.get()
      "POST" -> b.header("Content-Type", "application/json").post((body ?: "{}").toRequestBody(json))
      "PATCH" -> b.header("Content-Type", "application/json").patch((body ?: "{}").toRequestBody(json))
      "DELETE" -> b.delete()
      else -> error("method")
    }
    // use closes the response, and with it the connection, on both the return and the throw paths.
    client.newCall(b.build()).execute().use { res ->
      val t = res.body?.string().orEmpty()
      // Any status outside 200 to 299 throws, whatever the body contains.
      if (!res.isSuccessful) {
        val j =
          try {
            // A blank error body is treated as {}, and a body that is not valid JSON is replaced
            // by an empty object. For example, a 404 with an HTML page throws "HTTP 404".
            JSONObject(t.ifBlank { "{}" })
          } catch (e: Exception) {
            JSONObject()
          }
        // Error text preference: message_key, then message, then code, then the HTTP status.
        val key = j.optString("message_key").ifBlank {
          j.optString("message").ifBlank { j.optString("code").ifBlank { "HTTP ${res.code}" } }
        }
        throw IllegalStateException(key)
      }
      // A successful reply's text is returned raw and may be empty, for example on a 204 response.
      return t
    }
  }

  /**
   * parseObj never throws. Blank text becomes {}, and anything that is not a JSON object,
   * including a JSON array, is wrapped as {"raw": text}. Callers of getObj, post, patch and delete
   * therefore get an object even when the reply had none.
   */
  private fun parseObj(s: String) =
    try {
      JSONObject(s.ifBlank { "{}" })
    } catch (e: Exception) {
      JSONObject().put("raw", s)
    }
}
