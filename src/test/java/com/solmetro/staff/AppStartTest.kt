/*
 * Checks the app's start screen in two states. Signed out, the app shows the sign-in form; signed
 * in as the admin, it shows home with the user's name, and back on home finishes the activity.
 */
package com.solmetro.staff

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The start, signed out and signed in, and back on home. */
@RunWith(AndroidJUnit4::class)
class SignedOutStartTest {
    /**
     * With no credentials given, the app is expected to land on the sign-in screen.
     */
    @get:Rule(order = 0) val stub = TestStub.signedIn()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun showsTheSignInScreen() {
        rule.onNodeWithText("Staff sign-in").assertIsDisplayed()
        rule.onNodeWithText("E-mail").assertIsDisplayed()
        rule.onNodeWithText("Password").assertIsDisplayed()
        rule.onNodeWithText("Send code").assertIsDisplayed()
    }
}

@RunWith(AndroidJUnit4::class)
class SignedInStartTest {
    @get:Rule(order = 0) val stub = TestStub.signedIn("admin@sehat.test", "Admin#2026")
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun showsHomeAndBackOnHomeLeavesTheApp() {
        rule.onNodeWithText("Home").assertIsDisplayed()
        rule.onNodeWithText("Welcome, Ayesha Admin").assertIsDisplayed()
        // Back is sent through the dispatcher on the UI thread; on home it must finish the
        // activity rather than navigate.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        assertTrue(rule.activity.isFinishing)
    }
}
