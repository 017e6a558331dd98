/*
 * Robolectric Compose tests for staff sign-in and the home screen. Sign-in has two steps: e-mail
 * and password send a code, then the code from TestStub.otp completes it. The tests cover success,
 * a wrong code, a wrong password, and the language stored for the e-mail being applied at sign-in.
 * A plain unit test ties each server error key to the message in its matching parameter of
 * mapLoginError. HomeAlertsTest signs in first and checks that the unread alert count falls as
 * alerts are marked read.
 */
package com.solmetro.staff

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solmetro.staff.data.StaffSession
import com.solmetro.staff.ui.mapLoginError
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Sign-in, and home's dashboard and alerts, against the stand-in server. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1600dp")
class SignInTest {
    /**
     * Called with no account, so the activity opens on the sign-in screen that these tests drive.
     */
    @get:Rule(order = 0) val stub = TestStub.signedIn()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Fills the first step and asks for a code, so the result is either the code step or an error
     * on this step.
     */
    private fun sendCode(email: String, password: String) {
        rule.onNodeWithText("E-mail").performTextInput(email)
        rule.onNodeWithText("Password").performTextInput(password)
        rule.onNodeWithText("Send code").performClick()
    }

    @Test
    fun codeFromTheOutboxSignsInToHome() {
        sendCode("care1@sehat.test", "Care1#2026")
        waitFor("A code was sent to your e-mail.")
        rule.onNodeWithText("6-digit code").performTextInput(TestStub.otp("care1@sehat.test"))
        rule.onNodeWithText("Verify and sign in").performClick()
        waitFor("Welcome, Bilal Ahmed")
        waitFor("Assigned patients")
        // performScrollTo fails when the node is missing, so this line also checks that the care
        // role sees the no-access note.
        rule.onNodeWithText("Your role has no access to the shop.").performScrollTo()
    }

    @Test
    fun theLanguageKeptForTheEmailIsAppliedAtSignIn() {
        // Storing Urdu for this e-mail before sign-in is what makes home appear in Urdu
        // afterwards.
        StaffSession(rule.activity).setLanguageForEmail("care1@sehat.test", "ur")
        sendCode("care1@sehat.test", "Care1#2026")
        waitFor("A code was sent to your e-mail.")
        rule.onNodeWithText("6-digit code").performTextInput(TestStub.otp("care1@sehat.test"))
        rule.onNodeWithText("Verify and sign in").performClick()
        waitFor("ہوم")
        // Sets English again on the UI thread, so the test does not finish with the app in Urdu.
        rule.activity.runOnUiThread { rule.activity.applyLanguage("en") }
    }

    @Test
    fun wrongCodeShowsItsMessageAndStaysOnTheCodeStep() {
        sendCode("care1@sehat.test", "Care1#2026")
        waitFor("A code was sent to your e-mail.")
        // Picks a six-digit code that is sure to differ from the real one, whatever that is.
        val wrong = if (TestStub.otp("care1@sehat.test") == "000000") "111111" else "000000"
        rule.onNodeWithText("6-digit code").performTextInput(wrong)
        rule.onNodeWithText("Verify and sign in").performClick()
        waitFor("That code is wrong or has expired.")
        // A wrong code leaves the screen on the code step, so the verify button is still there.
        rule.onNodeWithText("Verify and sign in").assertExists()
    }

    @Test
    fun wrongPasswordShowsItsMessage() {
        sendCode("care1@sehat.test", "not-the-password")
        waitFor("Wrong e-mail or password.")
        // A wrong password keeps the first step, where Send code is still shown.
        rule.onNodeWithText("Send code").assertExists()
    }

    @Test
    fun eachServerKeyMapsToItsMessage() {
        // The keys are listed in the same order as mapLoginError's eight message parameters; HTTP
        // 500 takes the last one.
        val keys = listOf(
            "staff_invalid", "staff_email_not_allowed", "staff_locked", "otp_invalid",
            "email_send_failed", "email_delivery_unavailable", "validation", "HTTP 500",
        )
        // Each message is the key with an m: prefix, so a mismatch shows which message came back.
        val messages = keys.map { "m:$it" }
        keys.forEachIndexed { i, key ->
            val args = messages.toTypedArray()
            // For example, staff_locked at index 2 must return m:staff_locked, which is the third
            // argument.
            assertEquals(messages[i], mapLoginError(args[0], args[1], args[2], args[3], args[4], args[5], args[6], args[7], key))
        }
    }
}

@RunWith(AndroidJUnit4::class)
class HomeAlertsTest {
    /**
     * Signing in as the care user puts the activity straight on home with that user's alerts.
     */
    @get:Rule(order = 0) val stub = TestStub.signedIn("care1@sehat.test", "Care1#2026")
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun markOneAlertReadThenAll() {
        waitFor("Alerts · 2 unread")
        // The first Mark read is scrolled into view and clicked, and the unread count drops from 2
        // to 1.
        rule.onAllNodesWithText("Mark read")[0].performScrollTo().performClick()
        waitFor("Alerts · 1 unread")
        rule.onNodeWithText("Mark all read").performScrollTo().performClick()
        waitFor("Alerts · 0 unread")
        // Once all alerts are read, no Mark read button is left.
        assertEquals(0, rule.onAllNodesWithText("Mark read").fetchSemanticsNodes().size)
    }
}
