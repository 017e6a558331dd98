/*
 * Runs polling from a main-looper tick every 15 s and stays alive with an ongoing low-importance
 * notification. onCreate posts the channel and notification and starts the tick. onDestroy stops
 * the tick and hands polling back to the alarm path, 8 s later. The service only starts when a
 * token is stored.
 */
package com.solmetro.staff.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.solmetro.staff.MainActivity
import com.solmetro.staff.R

/**
 * Foreground service that keeps polling soft alerts while the app is closed.
 */
class SoftAlertPollService : Service() {
  private val handler = Handler(Looper.getMainLooper())
  /**
   * The tick runs on the main looper, so pollNow moves the network work to SoftAlertPoll's
   * executor; the next tick is posted at once, however long the poll takes.
   */
  private val tick = object : Runnable {
    override fun run() {
      SoftAlertPoll.pollNow(this@SoftAlertPollService)
      handler.postDelayed(this, INTERVAL_MS)
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    ensureOngoingChannel()
    val n = buildOngoing()
    // From Q on, the data-sync service type is passed explicitly; older versions use the
    // two-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(
        ONGOING_ID,
        n,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
      )
    } else {
      startForeground(ONGOING_ID, n)
    }
    handler.post(tick)
  }

  /**
   * START_STICKY asks the system to recreate the service after it is killed, and onCreate then
   * starts the tick again.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

  override fun onTaskRemoved(rootIntent: Intent?) {
    start(applicationContext)
    super.onTaskRemoved(rootIntent)
  }

  override fun onDestroy() {
    handler.removeCallbacks(tick)
    // Polling continues through the alarm after the service is gone, as long as a token is stored.
    SoftAlertPoll.scheduleNext(this, System.currentTimeMillis() + 8000)
    super.onDestroy()
  }

  private fun ensureOngoingChannel() {
    val mgr = getSystemService(NotificationManager::class.java) ?: return
    // An existing channel is kept as it is, so changes made here do not reach devices that already
    // have it.
    if (mgr.getNotificationChannel(CHANNEL_ONGOING) != null) return
    mgr.createNotificationChannel(
      NotificationChannel(
        CHANNEL_ONGOING,
        "Message listener",
        NotificationManager.IMPORTANCE_LOW,
      ).apply {
        description = "Keeps Sehat Staff checking for new chat messages while closed"
        setShowBadge(false)
      },
    )
  }

  private fun buildOngoing(): Notification {
    val open = Intent(this, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
    val pi = PendingIntent.getActivity(
      this,
      ONGOING_ID,
      open,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    return NotificationCompat.Builder(this, CHANNEL_ONGOING)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle("Sehat CARE alerts on")
      .setContentText("Checking for new patient messages")
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setSilent(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setContentIntent(pi)
      .build()
  }

  companion object {
    private const val CHANNEL_ONGOING = "sehat_staff_alert_listen"
    private const val ONGOING_ID = 5299
    private const val INTERVAL_MS = 15_000L

    fun start(context: Context) {
      if (SoftAlertPoll.storedToken(context).isNullOrBlank()) return
      // Starting a foreground service from the background can throw; the error is ignored and the
      // alarm path keeps polling.
      try {
        ContextCompat.startForegroundService(
          context,
          Intent(context, SoftAlertPollService::class.java),
        )
      } catch (_: Exception) {
      }
    }

    fun stop(context: Context) {
      context.stopService(Intent(context, SoftAlertPollService::class.java))
    }
  }
}
