/*
 * Exercises a care user's chat and meeting scheduling on a patient's chart. Text messages and
 * voice notes go through the UI; recording is simulated by writing the audio file the app expects
 * and moving the shadow clock forward. Scheduling covers acknowledging, accepting, countering,
 * cancelling, rescheduling and clearing proposals. The tests confirm on the stub's chat thread
 * that refused input created nothing, and an accepted slot must arm three reminder alarms whose
 * receiver posts a tray notification.
 */
package com.solmetro.staff

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solmetro.staff.notify.StaffNotifyReceiver
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock

@RunWith(AndroidJUnit4::class)
class CareThreadTest {
    @get:Rule(order = 0) val signedIn = TestStub.signedIn("care1@sehat.test", "Care1#2026")
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Opening the thread through the stub returns its current messages and proposals, which the
     * tests count.
     */
    private fun thread() =
        JSONObject(TestStub.call("POST", "/sehat-api/staff/chat/open", "{\"patientId\":\"p_amina\"}", token())).getJSONObject("thread")

    /** Press and hold for [ms]. The recorder writes no file here, so the test writes the file the app names then. */
    private fun hold(ms: Long) {
        // performScrollTo brings the button on screen before the touch, since a touch off screen
        // would miss it.
        val button = rule.onNodeWithText("Hold to record").performScrollTo()
        val t0 = System.currentTimeMillis()
        button.performTouchInput { down(center) }
        rule.waitForIdle()
        // The file name carries a millisecond timestamp taken during the press, so one file is
        // written for each millisecond between t0 and now.
        val guesses = (t0..System.currentTimeMillis()).map { File(app.cacheDir, "staff_chat_$it.m4a") }
        guesses.forEach { it.writeBytes(ByteArray(64) { 7 }) }
        // Advancing the shadow clock is what makes the app measure a hold of ms milliseconds.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms))
        button.performTouchInput { up() }
        rule.waitForIdle()
        // Exactly one guessed file must already be gone after release, which means the app removed
        // the one it recorded into; for example, four guesses leave three for the test to delete.
        assertEquals(guesses.size - 1, guesses.count { it.delete() })
    }

    /** The time chips sit in a scroll inside the page's scroll, where a touch would miss: click them by semantics. */
    private fun pickTimes(vararg t: String) = t.forEach { rule.onNodeWithText(it).performSemanticsAction(SemanticsActions.OnClick) }

    @Before
    fun grantMic() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

    @Test
    fun chat() {
        rule.openChart("Amina Khan")
        rule.waitText("my sugar was 162")
        rule.type("Message", "See you on Friday")
        rule.tap("Send")
        // Requiring no set-text action matches the sent bubble, not the input field that still
        // shows the same words.
        rule.waitFor(hasText("See you on Friday") and !hasSetTextAction())
        // 700 ms is long enough to send a voice note; the 400 ms hold in the next test is not.
        hold(700)
        rule.waitText("▶ Play voice note")
        // A one-second duration lets the shadow player start playback so the button switches to
        // Stop.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        rule.tap("▶ Play voice note")
        rule.waitText("■ Stop voice note")
        rule.tap("Clear chat history")
        rule.waitText("No messages yet.")
    }

    @Test
    fun blankTextAndShortHoldAreNotSent() {
        rule.openChart("Amina Khan")
        rule.waitText("my sugar was 162")
        rule.type("Message", "   ")
        rule.tap("Send")
        hold(400)
        // Still two messages, as seeded, so neither the blank text nor the short hold reached the
        // thread.
        assertEquals(2, thread().getJSONArray("messages").length())
    }

    @Test
    fun schedule() {
        // The patient proposes three slots, which the counter below answers.
        TestStub.call("POST", "/stub/patient/p_amina/propose", "{\"localDate\":\"2027-03-01\",\"slots\":[\"14:00\",\"14:15\",\"14:30\"]}")
        rule.openChart("Amina Khan")
        rule.tap("Schedule")
        rule.tap("Acknowledge")
        rule.waitText("CONFIRMED · acknowledged")
        // Accepting one of the seeded slots confirms that meeting for its date.
        rule.tap("Accept 9:15 AM")
        rule.waitText("2027-02-10 at 9:15 AM · CONFIRMED")
        rule.tap("Counter")
        rule.type("Day (YYYY-MM-DD)", "2027-03-02")
        pickTimes("10:00 AM", "10:15 AM", "10:30 AM")
        rule.tap("Send proposal")
        rule.waitText("You: 2027-03-02 · 10:00 AM, 10:15 AM, 10:30 AM · OPEN")
        // The patient's proposal now shows as countered by the staff reply.
        rule.onNodeWithText("2:30 PM · COUNTERED", substring = true).assertExists()
        // Several meetings have a cancel button, and this one cancels the first.
        rule.onAllNodesWithText("Cancel meeting")[0].performScrollTo().performClick()
        rule.waitGone("2027-02-10 at 9:15 AM · CONFIRMED")
        rule.tap("Reschedule")
        rule.waitGone("2027-01-20 at 10:30 AM")
        rule.onNodeWithText("New proposal").assertExists()
        rule.tap("Clear meeting history")
        rule.waitText("No proposals yet.")
    }

    @Test
    fun twoTimesAreNotProposed() {
        rule.openChart("Amina Khan")
        rule.tap("Schedule")
        rule.tap("Propose new times")
        pickTimes("9:00 AM", "9:15 AM")
        rule.tap("Send proposal")
        rule.waitText("Select exactly 3 times")
        // Two proposals remain, as seeded, so the two-time proposal was refused before it was
        // sent.
        assertEquals(2, thread().getJSONArray("proposals").length())
    }

    @Test
    fun acceptedSlotArmsRemindersThatPostToTheTray() {
        rule.openChart("Amina Khan")
        rule.tap("Schedule")
        rule.tap("Accept 9:15 AM")
        rule.waitText("2027-02-10 at 9:15 AM · CONFIRMED")
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // Reminders are recognised by the meeting date in their intents, which keeps other alarms
        // out.
        val reminders = alarms.map { shadowOf(it.operation).savedIntent }.filter { it.getStringExtra("localDate") == "2027-02-10" }
        // One reminder each at 15, 10 and 5 minutes before the meeting.
        assertEquals(setOf(15, 10, 5), reminders.map { it.getIntExtra("mins", 0) }.toSet())
        // Calls the receiver directly with one reminder instead of waiting for the alarm to fire.
        StaffNotifyReceiver().onReceive(app, reminders[0])
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
        // The message is printed on failure; the text joins the patient name, an em dash, the date
        // and 24-hour time.
        assertTrue(posted.toString(), "Amina Khan — 2027-02-10 09:15" in posted)
    }
}
