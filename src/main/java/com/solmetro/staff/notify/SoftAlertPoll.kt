/*
 * Polls the server's soft-alert list, turns unread care alerts into tray notifications and
 * CareAlertBus events, and keeps handled ids in shared preferences so each alert is shown once. A
 * stored token gates all of it: rememberToken saves the token, seeds the seen set and starts the
 * alarm and service, and clearToken stops both. Every poll ends by re-arming the exact alarm, so
 * polling goes on while a token exists. pollLock keeps a poll's read-modify-write of the seen set
 * from overlapping with seeding.
 */
package com.solmetro.staff.notify

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Looper
import java.util.concurrent.Executors

/**
 * Polls soft alerts, shows them in the tray and publishes them to [CareAlertBus].
 */
object SoftAlertPoll {
  private const val PREFS = "sehat_staff_alerts"
  private const val KEY_TOKEN = "token"
  private const val KEY_SEEN = "seen_ids"
  const val ACTION = "com.solmetro.staff.ACTION_SOFT_ALERT_POLL"
  private const val REQ = 5200
  private const val INTERVAL_MS = 20_000L

  private val io = Executors.newSingleThreadExecutor()
  private val pollLock = Any()

  fun rememberToken(context: Context, token: String?, seedSeen: Boolean = false) {
    if (token.isNullOrBlank()) return
    val prev = storedToken(context)
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .putString(KEY_TOKEN, token)
      .apply()
    // A new or re-seeded token marks every alert the server already lists as seen, so the first
    // poll does not fill the tray with old alerts; if this fails, the previous seen set stays.
    if (seedSeen || prev != token) {
      io.execute {
        try {
          val arr = SoftAlertHttp.list(token)
          val ids = mutableSetOf<String>()
          for (i in 0 until arr.length()) {
            val id = arr.optJSONObject(i)?.optString("id").orEmpty()
            if (id.isNotBlank()) ids.add(id)
          }
          // Under pollLock, so a poll in progress cannot save its older seen set over this one.
          synchronized(pollLock) { saveSeen(context, ids) }
        } catch (_: Exception) {
        }
      }
    }
    // The first alarm fires 8 s after the token is stored, and each poll's own reschedule arms the
    // ones after it.
    scheduleNext(context, System.currentTimeMillis() + 8000L)
    SoftAlertPollService.start(context)
  }

  fun clearToken(context: Context) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_TOKEN).apply()
    SoftAlertPollService.stop(context)
    context.getSystemService(AlarmManager::class.java)?.cancel(pending(context))
  }

  /** Clear tray + mark care alerts read on server. */
  fun clearTrayAndMarkRead(context: Context) {
    StaffTray.clearCareAlerts(context)
    val token = storedToken(context) ?: return
    io.execute {
      try {
        SoftAlertHttp.readAll(token)
        // Cleared only once the server has them read, so a poll before that or a failed request
        // does not show the still-unread alerts again.
        saveSeen(context, emptySet())
      } catch (_: Exception) {
      }
    }
  }

  fun storedToken(context: Context): String? =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getString(KEY_TOKEN, null)
      ?.takeIf { it.isNotBlank() }

  fun scheduleNext(context: Context, atMs: Long = System.currentTimeMillis() + INTERVAL_MS) {
    if (storedToken(context).isNullOrBlank()) return
    SoftAlertPollService.start(context)
    val am = context.getSystemService(AlarmManager::class.java) ?: return
    val pi = pending(context)
    // If the app may not set exact alarms, this throws, and the inexact set still wakes the device
    // at or after atMs.
    try {
      am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi)
    } catch (_: SecurityException) {
      am.set(AlarmManager.RTC_WAKEUP, atMs, pi)
    }
  }

  /**
   * Off the main thread the poll runs on the caller's own thread, as in the receiver's worker;
   * from the main thread it is queued on io.
   */
  fun pollNow(context: Context) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      io.execute { pollNowInternal(context.applicationContext) }
      return
    }
    pollNowInternal(context.applicationContext)
  }

  private fun pollNowInternal(context: Context) {
    synchronized(pollLock) {
      val token = storedToken(context) ?: return
      val seen = seenIds(context).toMutableSet()
      try {
        val arr = SoftAlertHttp.list(token)
        for (i in 0 until arr.length()) {
          val row = arr.optJSONObject(i) ?: continue
          val id = row.optString("id")
          if (id.isBlank() || seen.contains(id)) continue
          // Already read on the server, so it is remembered as seen without a notification.
          if (row.isNull("readAt").not()) {
            seen.add(id)
            continue
          }
          val kind = row.optString("kind")
          // Only kinds that start with MEETING, or that are exactly CHAT, count as care alerts:
          // MEETING_SOON notifies, while CHAT_READ is only marked seen.
          val isCare = kind.startsWith("MEETING") || kind == "CHAT"
          if (!isCare) {
            seen.add(id)
            continue
          }
          val title = row.optString("title").ifBlank { "Sehat" }
          val body = row.optString("body")
          val patientId = row.optString("patientId").ifBlank { null }
          if (body.isNotBlank()) {
            // The low 10 bits of the id hash give a stable id in 6000..7023. For example, hash
            // 1029 gives 6005, so a repeat of the same id replaces its notification.
            val nid = 6000 + (id.hashCode() and 0x3FF)
            StaffTray.show(context, title, body, nid)
            CareAlertBus.publish(
              CareAlertUi(
                title = title,
                body = body,
                kind = kind,
                patientId = patientId,
              ),
            )
          }
          // Care alerts without a body are still marked seen and are never retried.
          seen.add(id)
        }
        // A failed request skips this save, so those alerts are tried again on the next poll; the
        // finally block still reschedules.
        saveSeen(context, seen)
      } catch (_: Exception) {
      } finally {
        scheduleNext(context)
      }
    }
  }

  private fun seenIds(context: Context): Set<String> {
    val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getString(KEY_SEEN, "")
      .orEmpty()
    return raw.split(',').map { it.trim() }.filter { it.isNotBlank() }.toSet()
  }

  private fun saveSeen(context: Context, ids: Set<String>) {
    // The set keeps insertion order, with stored ids first and new ones after, so taking the last
    // 200 keeps the newest; with 205 ids, the 5 oldest are dropped.
    val capped = ids.toList().takeLast(200)
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .putString(KEY_SEEN, capped.joinToString(","))
      .apply()
  }

  /**
   * The same request code, action and component give one shared PendingIntent, so each
   * scheduleNext replaces the pending alarm and clearToken's cancel removes it.
   */
  private fun pending(context: Context): PendingIntent =
    PendingIntent.getBroadcast(
      context,
      REQ,
      Intent(context, StaffNotifyReceiver::class.java).setAction(ACTION),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
}
