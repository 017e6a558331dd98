/*
 * Handles three kinds of broadcast. Meeting reminders become tray notifications directly. The
 * soft-alert alarm runs a poll on a worker thread. Boot or an app update re-arms meeting alarms
 * and alert polling.
 */
package com.solmetro.staff.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class StaffNotifyReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    when (intent?.action ?: return) {
      MeetingAlarms.ACTION -> {
        val mins = intent.getIntExtra(MeetingAlarms.EXTRA_MINS, 0)
        val slot = intent.getStringExtra(MeetingAlarms.EXTRA_SLOT) ?: ""
        val day = intent.getStringExtra(MeetingAlarms.EXTRA_DAY) ?: ""
        val patient = intent.getStringExtra(MeetingAlarms.EXTRA_PATIENT).orEmpty()
        val title = when {
          mins > 0 -> "Meeting in $mins min"
          else -> "Sehat meeting"
        }
        val body = buildString {
          if (patient.isNotBlank()) append("$patient — ")
          if (day.isNotBlank()) append("$day ")
          append(slot)
        }.ifBlank { "Open Schedule chat" }
        val eventId = intent.getStringExtra(MeetingAlarms.EXTRA_MEETING_ID).orEmpty()
        // Mixing the minutes into the hash gives each reminder of one meeting its own id in
        // 7000..8023. For example, hash 40 and 10 min give 7000 + 34 = 7034.
        val nid = 7000 + ((eventId.hashCode() xor mins) and 0x3FF)
        StaffTray.show(context, title, body, nid)
      }
      SoftAlertPoll.ACTION -> {
        // goAsync keeps the broadcast alive after onReceive returns; finish must run even if the
        // poll throws, which is why it sits in finally.
        val pending = goAsync()
        Thread({
          try {
            SoftAlertPoll.pollNow(context)
            SoftAlertPollService.start(context)
          } finally {
            pending.finish()
          }
        }, "staff-soft-alert").start()
        return
      }
      Intent.ACTION_BOOT_COMPLETED,
      Intent.ACTION_MY_PACKAGE_REPLACED,
      -> {
        MeetingAlarms.rescheduleAll(context)
        SoftAlertPoll.scheduleNext(context, System.currentTimeMillis() + 8000)
        SoftAlertPollService.start(context)
        return
      }
      else -> return
    }
  }
}
