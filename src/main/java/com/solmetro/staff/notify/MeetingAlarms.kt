/*
 * Stores a trimmed list of meetings in private preferences and turns each one into wake-up alarms
 * broadcast to StaffNotifyReceiver. syncFromMeetings writes the list and then calls rescheduleAll.
 * rescheduleAll clears the whole request-code range and schedules again from storage, so each sync
 * replaces earlier alarms instead of adding to them.
 */
package com.solmetro.staff.notify

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Alarms 15, 10 and 5 minutes before the start of each stored meeting.
 */
object MeetingAlarms {
  const val ACTION = "com.solmetro.staff.ACTION_MEETING"
  const val EXTRA_MEETING_ID = "meetingId"
  const val EXTRA_MINS = "mins"
  const val EXTRA_SLOT = "slotHhmm"
  const val EXTRA_DAY = "localDate"
  const val EXTRA_PATIENT = "patientName"

  private val WINDOWS = intArrayOf(15, 10, 5)
  private const val REQ_BASE = 5100
  private const val PREFS = "sehat_staff_meeting_alarms"
  private const val KEY_MEETINGS = "meetings_json"

  /** Stores the given meetings and reschedules all meeting alarms. */
  fun syncFromMeetings(context: Context, meetings: JSONArray?, patientName: String = "") {
    // Entries without an id or startsAt are dropped, and the rest keep only the fields the alarms
    // carry.
    val arr = JSONArray()
    if (meetings != null) {
      for (i in 0 until meetings.length()) {
        val m = meetings.optJSONObject(i) ?: continue
        val id = m.optString("id")
        val startsAt = m.optString("startsAt")
        if (id.isBlank() || startsAt.isBlank()) continue
        // The day keeps at most its first 10 characters, and a non-blank patientName argument
        // overrides each meeting's own name.
        arr.put(
          JSONObject()
            .put("id", id)
            .put("startsAt", startsAt)
            .put(EXTRA_SLOT, m.optString(EXTRA_SLOT))
            .put(EXTRA_DAY, m.optString(EXTRA_DAY).take(10))
            .put(EXTRA_PATIENT, patientName.ifBlank { m.optString("patientName") }),
        )
      }
    }
    // apply writes to disk in the background but updates the in-memory preferences at once, so
    // rescheduleAll reads the new list.
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putString(KEY_MEETINGS, arr.toString())
      .apply()
    rescheduleAll(context)
  }

  fun rescheduleAll(context: Context) {
    val am = context.getSystemService(AlarmManager::class.java) ?: return
    // Codes are handed out again from the base on each pass, so cancelling first also removes
    // alarms of meetings no longer stored.
    cancelAll(context, am)
    val json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getString(KEY_MEETINGS, "[]")
      ?: "[]"
    val meetings = try {
      JSONArray(json)
    } catch (_: Exception) {
      JSONArray()
    }
    var slot = REQ_BASE
    val now = System.currentTimeMillis()
    for (i in 0 until meetings.length()) {
      val m = meetings.optJSONObject(i) ?: continue
      // startsAt must parse as an ISO-8601 instant with an offset; entries that do not parse get
      // no alarms.
      val start = try {
        Instant.parse(m.optString("startsAt")).toEpochMilli()
      } catch (_: Exception) {
        continue
      }
      for (mins in WINDOWS) {
        // For a start at 10:00, the 15-minute window fires at 09:45; a window already past or
        // within two seconds of now is skipped and uses no code.
        val at = start - mins * 60_000L
        if (at <= now + 2_000L) continue
        scheduleAt(
          context,
          am,
          slot,
          at,
          m.optString("id"),
          mins,
          m.optString(EXTRA_SLOT),
          m.optString(EXTRA_DAY),
          m.optString(EXTRA_PATIENT),
        )
        // Codes 5100 through 5180 are used, so at most 81 alarms are set before returning.
        slot++
        // Stop once the request codes run past the reserved range.
        if (slot > REQ_BASE + 80) return
      }
    }
  }

  private fun cancelAll(context: Context, am: AlarmManager) {
    for (slot in REQ_BASE until REQ_BASE + 90) {
      val intent = Intent(context, StaffNotifyReceiver::class.java).setAction(ACTION)
      // PendingIntent matching ignores extras, so a bare intent with the same action, receiver and
      // code finds each scheduled alarm.
      am.cancel(pending(context, slot, intent))
    }
  }

  private fun scheduleAt(
    context: Context,
    am: AlarmManager,
    requestCode: Int,
    triggerAtMs: Long,
    meetingId: String,
    mins: Int,
    slot: String,
    day: String,
    patientName: String,
  ) {
    val intent = Intent(context, StaffNotifyReceiver::class.java)
      .setAction(ACTION)
      .putExtra(EXTRA_MEETING_ID, meetingId)
      .putExtra(EXTRA_MINS, mins)
      .putExtra(EXTRA_SLOT, slot)
      .putExtra(EXTRA_DAY, day)
      .putExtra(EXTRA_PATIENT, patientName)
    val pi = pending(context, requestCode, intent)
    // Exact scheduling can throw SecurityException without exact-alarm permission, so the
    // fallbacks give up precision but still schedule the alarm.
    try {
      am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pi)
    } catch (_: SecurityException) {
      try {
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pi)
      } catch (_: SecurityException) {
        am.set(AlarmManager.RTC_WAKEUP, triggerAtMs, pi)
      }
    }
  }

  /**
   * FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same code, so a
   * reused code carries the new meeting's details.
   */
  private fun pending(context: Context, requestCode: Int, intent: Intent) =
    PendingIntent.getBroadcast(
      context,
      requestCode,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
}
