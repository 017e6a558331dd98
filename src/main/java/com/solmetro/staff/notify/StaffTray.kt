/*
 * Owns the high-importance chat-and-meetings channel and posts and clears the app's alert
 * notifications. Each post first makes sure the channel exists, then shows an auto-cancelling
 * message notification whose tap opens MainActivity. clearCareAlerts removes notifications by
 * channel or by id range.
 */
package com.solmetro.staff.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.solmetro.staff.MainActivity
import com.solmetro.staff.R

object StaffTray {
  const val CHANNEL_ID = "sehat_staff_chat_v2"
  private const val LEGACY_CHANNEL = "sehat_staff_alerts"

  fun ensureChannel(context: Context) {
    val mgr = context.getSystemService(NotificationManager::class.java) ?: return
    // The channel is created once, and the sound, vibration and visibility below apply only when
    // it does not exist yet.
    if (mgr.getNotificationChannel(CHANNEL_ID) != null) return
    // Falls back to the alarm sound when there is no default notification sound.
    val notifUri: Uri? =
      RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
    mgr.createNotificationChannel(
      NotificationChannel(CHANNEL_ID, "Sehat CARE chat & meetings", NotificationManager.IMPORTANCE_HIGH)
        .apply {
          description = "New chat messages and meeting alerts"
          enableVibration(true)
          vibrationPattern = longArrayOf(0, 450, 200, 450, 200, 450)
          setSound(
            notifUri,
            AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build(),
          )
          lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
        },
    )
  }

  fun show(context: Context, title: String, body: String, notificationId: Int) {
    ensureChannel(context)
    val open = Intent(context, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or
        Intent.FLAG_ACTIVITY_CLEAR_TOP or
        Intent.FLAG_ACTIVITY_SINGLE_TOP
    }
    // Using the notification id as the request code gives each notification its own PendingIntent
    // instead of all sharing one.
    val pi = PendingIntent.getActivity(
      context,
      notificationId,
      open,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val vibrate = longArrayOf(0, 450, 200, 450, 200, 450)
    val n = NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(NotificationCompat.BigTextStyle().bigText(body))
      .setAutoCancel(true)
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setVibrate(vibrate)
      .setDefaults(
        NotificationCompat.DEFAULT_SOUND or
          NotificationCompat.DEFAULT_LIGHTS,
      )
      .setContentIntent(pi)
      .build()
    // Without permission to post notifications, notify throws and the alert is dropped silently,
    // while the poll still marks it seen.
    try {
      NotificationManagerCompat.from(context).notify(notificationId, n)
    } catch (_: SecurityException) {
    }
  }

  fun clearCareAlerts(context: Context) {
    ensureChannel(context)
    val mgr = context.getSystemService(NotificationManager::class.java) ?: return
    mgr.activeNotifications.forEach { status ->
      val ch = status.notification.channelId
      // Matches the current or legacy channel, or the soft-alert id range, so meeting reminders
      // posted on the same channel are cleared as well.
      if (ch == CHANNEL_ID || ch == LEGACY_CHANNEL || status.id in 6000..7000) {
        mgr.cancel(status.tag, status.id)
      }
    }
    // Every id in the range is also cancelled directly, whether or not it appeared in
    // activeNotifications; cancelling an absent id does nothing.
    for (id in 6000..7000) {
      NotificationManagerCompat.from(context).cancel(id)
    }
  }
}
