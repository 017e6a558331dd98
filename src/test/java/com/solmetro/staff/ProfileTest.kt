/*
 * Robolectric tests for settings kept across restarts and for the profile, update and timezone
 * features. ProfileTest checks three things. The theme choice survives an activity recreate. The
 * language choice is stored per e-mail and flips the layout direction. Back presses walk out of
 * nested screens until the activity finishes. UpdateTest changes what the server reports and the
 * install permission through Robolectric shadows. It then follows the app from an update offer
 * through download to the install intent. Its timezone tests set the JVM default zone and read the
 * server's profile and audit log to see when the app sends the zone. Each of these tests puts the
 * old zone back in a finally block.
 */
package com.solmetro.staff

import android.content.Intent
import android.provider.Settings
import android.view.View
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solmetro.staff.data.StaffSession
import androidx.compose.ui.graphics.Color
import com.solmetro.staff.ui.StaffColors
import java.io.File
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** As the signed-in admin: theme, language, profile and sign-out, back. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1600dp")
class ProfileTest {
    /**
     * Order 0 puts TestStub's sign-in ahead of the activity launch done by the rule at order 1.
     */
    @get:Rule(order = 0) val stub = TestStub.signedIn("admin@sehat.test", "Admin#2026")
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Matches on a substring, so a text that only begins with or contains the given words is
     * enough.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Sends back through the activity's OnBackPressedDispatcher on the UI thread, which reaches
     * any callbacks the screens have registered.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun themeToggleIsKeptAfterRecreate() {
        rule.onNodeWithText("Night").performClick()
        rule.waitForIdle()
        // Choosing Night is written to StaffSession at once, so a fresh StaffSession on the same
        // context reads it back.
        assertTrue(StaffSession(rule.activity).darkTheme)
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
        // After a recreate, StaffColors.Background must hold the dark value, which shows the
        // stored choice is applied at start-up.
        assertEquals(Color(0xFF0F1B1E), StaffColors.Background)
        rule.onNodeWithText("Light").performClick()
        rule.waitForIdle()
        assertFalse(StaffSession(rule.activity).darkTheme)
    }

    @Test
    fun urduSwitchesStringsAndIsKeptForTheEmail() {
        waitFor("Open orders")
        rule.onNodeWithText("Profile").performScrollTo().performClick()
        rule.onNodeWithText("اردو").performClick()
        waitFor("پروفائل")
        // Urdu switches the window to right-to-left layout, not only the strings.
        assertEquals(View.LAYOUT_DIRECTION_RTL, rule.activity.window.decorView.layoutDirection)
        // The choice is stored against the account's e-mail, so it can be applied at that
        // account's next sign-in.
        assertEquals("ur", StaffSession(rule.activity).languageForEmail("admin@sehat.test"))
        rule.onNodeWithText("English").performClick()
        waitFor("Sign out")
        assertEquals(View.LAYOUT_DIRECTION_LTR, rule.activity.window.decorView.layoutDirection)
    }

    @Test
    fun profileShowsTheUserAndSignOutReturnsToSignIn() {
        waitFor("Open orders")
        rule.onNodeWithText("Profile").performScrollTo().performClick()
        rule.onNodeWithText("Ayesha Admin").assertExists()
        rule.onNodeWithText("admin@sehat.test").assertExists()
        rule.onNodeWithText("Role: ADMIN").assertExists()
        // The build line is built from BuildConfig, so this check follows whatever version the
        // build sets.
        rule.onNodeWithText("Build ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})").assertExists()
        rule.onNodeWithText("Sign out").performClick()
        waitFor("Staff sign-in")
        // Sign-out clears the session, so a new StaffSession reports no signed-in user.
        assertFalse(StaffSession(rule.activity).isSignedIn())
        rule.onNodeWithText("E-mail").performTextInput("admin@sehat.test")
        rule.onNodeWithText("Password").performTextInput("Admin#2026")
        rule.onNodeWithText("Send code").performClick()
        waitFor("A code was sent")
        // TestStub.otp gives the code that was issued for this e-mail, so the code step can finish
        // without real mail.
        rule.onNodeWithText("6-digit code").performTextInput(TestStub.otp("admin@sehat.test"))
        rule.onNodeWithText("Verify and sign in").performClick()
        waitFor("Welcome, Ayesha Admin")
    }

    @Test
    fun backWalksTheRouteTreeAndLeavesOnHome() {
        waitFor("Open orders")
        rule.onNodeWithText("Shop").performScrollTo().performClick()
        rule.onNodeWithText("Products").performClick()
        rule.onNodeWithText("New product").performClick()
        waitFor("Save product")
        // Each back press leaves one level: editor, product form, product list, Tools, and then
        // home.
        back()
        waitFor("New product")
        back()
        waitFor("Products and stock for the patient shop.")
        back()
        waitFor("Tools")
        back()
        // A back press on home finishes the activity instead of going anywhere else.
        assertTrue(rule.activity.isFinishing)
    }
}

/** The update check, download and install, and the timezone push. */
@RunWith(AndroidJUnit4::class)
class UpdateTest {
    @get:Rule(order = 0) val stub = TestStub.signedIn("admin@sehat.test", "Admin#2026")
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Uses the default screen size, because no Config qualifiers are set on this class.
     */
    @Test
    fun aNewerVersionShowsBannerAndDialogThenDownloadsAndInstalls() {
        // Raises the version the server reports to 42. The activity is recreated next, so a fresh
        // check sees an update.
        TestStub.call("POST", "/stub/app-version", """{"versionCode":42}""")
        rule.activityRule.scenario.recreate()
        waitFor("Update available")
        rule.onNodeWithText("A new version is available (v42)").assertExists()
        rule.onNodeWithText("Update").performClick()
        // The first Update click, made before install permission is given, leads to the settings
        // screen for unknown sources.
        waitFor("Allow installs from this app")
        val shadow = shadowOf(rule.activity)
        // nextStartedActivity takes the recorded intent off Robolectric's queue, so the later
        // install intent is the next one.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadow.nextStartedActivity.action)
        // Grants install permission through the shadow package manager, so the second Update click
        // goes ahead with the download.
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
        rule.onNodeWithText("Update").performClick()
        waitFor("Downloaded.")
        // The install intent starts after the download ends, so the test polls until Robolectric
        // has recorded it.
        rule.waitUntil(20_000) { shadow.peekNextStartedActivity() != null }
        val install = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is saved under filesDir/updates with the version code in its name, and must not
        // be empty.
        assertTrue(File(rule.activity.filesDir, "updates/sehat-staff-42.apk").length() > 0)
    }

    @Test
    fun manualCheckSaysUpToDateOrShowsTheError() {
        waitFor("Open orders")
        rule.onNodeWithText("Profile").performScrollTo().performClick()
        rule.onNodeWithText("Check for update").performClick()
        waitFor("You have the latest version.")
        // Closes the result dialog so the second check starts from the profile screen.
        rule.onNodeWithText("OK").performClick()
        // The check runs while TestStub.whileStopped is active, and the failure text starts with
        // this prefix.
        TestStub.whileStopped {
            rule.onNodeWithText("Check for update").performClick()
            waitFor("Download failed: ")
        }
    }

    @Test
    fun theDeviceZoneIsSentOnceWhenItChanged() {
        // The default zone is JVM-wide, so it is saved here and restored in finally to keep it out
        // of other tests.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        try {
            val token = StaffSession(rule.activity).token
            // Counts the audit entries with action staff.timezone, that is, how many times a zone
            // change was recorded.
            fun zoneChanges() = JSONArray(TestStub.call("GET", "/sehat-api/staff/audit", null, token))
                .let { audit -> (0 until audit.length()).count { audit.getJSONObject(it).optString("action") == "staff.timezone" } }
            // The activity was launched before the zone changed, so a recreate is what lets the
            // app see the new zone.
            rule.activityRule.scenario.recreate()
            rule.waitUntil(20_000) { JSONObject(TestStub.call("GET", "/sehat-api/staff/me", null, token)).optString("timezone") == "Asia/Tokyo" }
            val changes = zoneChanges()
            // The second recreate runs with the same zone, and the two-second sleep gives any send
            // time to arrive before the recount.
            rule.activityRule.scenario.recreate()
            Thread.sleep(2000)
            // An equal count means no second timezone entry was written when the zone had not
            // changed.
            assertEquals(changes, zoneChanges())
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun theDeviceZoneIsSentAfterASignInOnTheScreen() {
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kathmandu"))
        try {
            // Clearing the session and recreating brings the app to the sign-in screen.
            StaffSession(rule.activity).clear()
            rule.activityRule.scenario.recreate()
            rule.onNodeWithText("E-mail").performTextInput("care2@sehat.test")
            rule.onNodeWithText("Password").performTextInput("Care2#2026")
            rule.onNodeWithText("Send code").performScrollTo().performClick()
            waitFor("A code was sent to your e-mail.")
            rule.onNodeWithText("6-digit code").performTextInput(TestStub.otp("care2@sehat.test"))
            rule.onNodeWithText("Verify and sign in").performScrollTo().performClick()
            rule.waitUntil(20_000) {
                // The token is null until sign-in completes, so the check returns false and keeps
                // polling until then.
                val token = StaffSession(rule.activity).token ?: return@waitUntil false
                JSONObject(TestStub.call("GET", "/sehat-api/staff/me", null, token)).optString("timezone") == "Asia/Kathmandu"
            }
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
