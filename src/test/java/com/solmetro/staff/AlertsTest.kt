/*
 * Tests the notification polling path. A patient message injected into the stub is polled into a
 * tray notification and into an in-app popup whose button opens that patient's chart, and a second
 * poll must not post it again. A second test inspects the shadow AlarmManager: it checks that the
 * poll alarm is armed and the poll service started at launch, that a boot broadcast re-arms a
 * cancelled alarm, and that clearing the session cancels the alarm and stops the service.
 */
package com.solmetro.staff

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solmetro.staff.data.StaffSession
import com.solmetro.staff.notify.SoftAlertPoll
import com.solmetro.staff.notify.SoftAlertPollService
import com.solmetro.staff.notify.StaffNotifyReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Polling the server's notifications into the tray and the in-app popup, and its re-arming. */
@RunWith(AndroidJUnit4::class)
class AlertsTest {
    @get:Rule(order = 0) val stub = TestStub.signedIn("care1@sehat.test", "Care1#2026")
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<StaffApp>()
    /**
     * Only alarms whose PendingIntent carries the poll action count, which excludes other
     * scheduled alarms such as meeting reminders.
     */
    private fun pollAlarms() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.action == SoftAlertPoll.ACTION }

    @Test
    fun aPatientMessageReachesTheTrayAndThePopupOpensTheChart() {
        // Creates a patient message in the stub, which the next poll should pick up.
        TestStub.call("POST", "/stub/patient/p_amina/message", """{"body":"My sugar is 180 today"}""")
        SoftAlertPoll.pollNow(app)
        val tray = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Matches on the notification's text extra rather than on its title.
        rule.waitUntil(20_000) { tray.allNotifications.any { it.extras.getString("android.text") == "My sugar is 180 today" } }
        rule.waitUntil(20_000) { rule.onAllNodesWithText("My sugar is 180 today").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Open chart").performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Amina Khan").fetchSemanticsNodes().isNotEmpty() }
        // Polled again, the same alert is not posted a second time.
        val posted = tray.allNotifications.size
        SoftAlertPoll.pollNow(app)
        // The poll runs asynchronously, so a fixed pause gives a repeat post time to appear before
        // the count is compared.
        Thread.sleep(1500)
        assertEquals(posted, tray.allNotifications.size)
    }

    @Test
    fun receiversReArmPollingAndSignOutStopsIt() {
        // Launching signed in has already armed polling and started the poll service.
        assertTrue(pollAlarms().isNotEmpty())
        assertEquals(SoftAlertPollService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Cancelling every alarm leaves nothing armed, so any alarm seen after the boot broadcast
        // comes from the receiver.
        app.getSystemService(AlarmManager::class.java)!!.cancelAll()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, StaffNotifyReceiver::class.java))
        // Runs the queued broadcast on the main looper so the receiver has acted before the check.
        shadowOf(app.mainLooper).idle()
        assertTrue(pollAlarms().isNotEmpty())
        // Clearing the session is enough to cancel the poll alarm and stop the service.
        StaffSession(app).clear()
        assertTrue(pollAlarms().isEmpty())
        assertEquals(SoftAlertPollService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Without a token the alarm receiver polls nothing and arms nothing.
        app.sendBroadcast(Intent(SoftAlertPoll.ACTION).setClass(app, StaffNotifyReceiver::class.java))
        shadowOf(app.mainLooper).idle()
        Thread.sleep(500)
        assertTrue(pollAlarms().isEmpty())
    }
}
