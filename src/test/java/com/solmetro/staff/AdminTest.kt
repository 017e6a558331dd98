/*
 * Drives the admin area end to end through the UI on a tall screen while signed in as the admin
 * account. The tests cover several flows: the hub's tools, creating and editing a CARE staff user,
 * the refusals for a short password or a CARE user with no profile, the sole-admin guard, the
 * audit log order and the ops report figures. Where a result has to be checked against the server
 * side, the tests call the stub directly with the session token. A second class signs in as a care
 * user and checks that the admin tile is absent.
 */
package com.solmetro.staff

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solmetro.staff.data.StaffApi
import com.solmetro.staff.data.StaffSession
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The very tall screen lets long forms lay out without scrolling, so the plain clicks below can
 * reach their targets.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2400dp")
class AdminTest {
    /**
     * Order 0 makes the sign-in rule wrap the activity rule, so the session exists before
     * MainActivity starts.
     */
    @get:Rule(order = 0) val signIn = TestStub.signedIn("admin@sehat.test", "Admin#2026")
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Matches by exact text unless sub is true; it checks for presence only and never waits.
     */
    private fun has(t: String, sub: Boolean = false) = rule.onAllNodesWithText(t, substring = sub).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls for up to 20 seconds and fails the test if the text never appears.
     */
    private fun wait(t: String, sub: Boolean = false) = rule.waitUntil(20_000) { has(t, sub) }
    /**
     * rule.clickable waits until a node with this text is enabled before the click is made.
     */
    private fun click(t: String) { rule.onNode(rule.clickable(t)).performClick() }
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)
    private fun open(vararg path: String) = path.forEach { click(it) }
    /**
     * Built anew on each read, so it reflects the token stored at that moment, and it may be null.
     */
    private val token get() = StaffSession(ApplicationProvider.getApplicationContext()).token

    /** Answers the GetContent picker the last click started with a small PNG behind a content URI. */
    private fun pickPng() {
        // A fixed content URI the app's picker result will point at.
        val uri = Uri.parse("content://admin-test/cert.png")
        // Encodes a 4×4 bitmap as PNG bytes so the app reads real image data from the URI.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Every open of the URI gets a fresh stream over the same bytes.
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        val shadow = shadowOf(rule.activity)
        // Lets the click's launch be recorded before the pending activity result is read.
        rule.waitForIdle()
        // Delivers RESULT_OK with the URI as data to the launch the last click started, as a
        // picker would.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun hubOpensEachToolAndBackGoesHome() {
        open("Admin")
        listOf("Staff users", "Audit log", "Ops report").forEach { wait(it) }
        // The hint lines are matched by substring because each one holds longer text.
        listOf("Add staff", "Who changed what", "Orders, stock").forEach { wait(it, sub = true) }
        // The back arrow on the hub returns to home, which shows "Tools".
        click("←")
        wait("Tools")
    }

    @Test
    fun createCareUserThenEditRoleActiveProfileCertificateAndDelete() {
        open("Admin", "Staff users")
        // Waits for a seeded user and for the inactive heading, which proves the list has loaded.
        wait("Farah Malik"); wait("Inactive")
        click("New staff user")
        type("E-mail", "nadia@sehat.test"); type("Display name", "Nadia Noor"); type("Password", "Nadia#2026")
        // Picking CARE makes degree and experience required; the test further down shows that
        // creation is refused without them.
        click("CARE"); type("Degree", "MBBS"); type("Experience", "5 years")
        click("Upload certificate"); pickPng()
        // The certificate is held before the user exists, and this text confirms it was taken.
        wait("Certificate on file")
        click("Create user")
        wait("Nadia Noor"); wait("Role: CARE")
        // After creation the screen shows the new user's editor, where the CARE profile is changed
        // and saved.
        type("Degree", "FCPS"); click("Save CARE profile"); wait("CARE profile saved")
        click("Upload certificate"); pickPng(); wait("Certificate uploaded")
        // A role change carries a reason text along with the new role.
        click("SHOP"); type("Reason for the change", "moved to the shop"); click("Save role"); wait("Role: SHOP")
        click("Deactivate"); wait("Activate")
        click("Activate"); wait("Deactivate")
        // The first click asks for confirmation and the second confirms the deletion.
        click("Delete user"); click("Delete")
        wait("New staff user"); wait("Ayesha Admin")
        assertFalse(has("Nadia Noor"))
    }

    @Test
    fun createRefusesShortPasswordAndCareWithoutProfile() {
        open("Admin", "Staff users", "New staff user")
        type("E-mail", "x@sehat.test"); type("Display name", "X Y"); type("Password", "short")
        // The error is shown as its raw code text.
        click("Create user"); wait("fill_required")
        type("Password", "long enough"); click("CARE"); click("Create user"); wait("care_profile_required")
        // Reads the stub's user list directly to confirm neither refused attempt created the user.
        assertFalse(TestStub.call("GET", "/sehat-api/staff/users", null, token).contains("x@sehat.test"))
    }

    @Test
    fun soleAdminKeepsTheRole() {
        open("Admin", "Staff users", "Ayesha Admin")
        // The only active admin gets a warning on their own editor.
        wait("This is the only active admin", sub = true)
        click("SHOP"); type("Reason for the change", "try"); click("Save role")
        // The role save is refused with the sole_admin code and the role still reads ADMIN.
        wait("sole_admin"); wait("Role: ADMIN")
    }

    @Test
    fun auditLogShowsNewestFirstWithWho() {
        // Changes a user through the API before the log opens, so this change is the newest entry.
        runBlocking { StaffApi().setStaffActive(token!!, "u_care2", false) }
        open("Admin", "Audit log")
        wait("staff.active")
        // The first "staff." entry on screen must be the one just made, which checks newest-first
        // order.
        rule.onAllNodesWithText("staff.", substring = true).onFirst().assertTextEquals("staff.active")
        wait("Ayesha Admin ·", sub = true); wait("active=false")
    }

    @Test
    fun opsReportShowsTheStubFigures() {
        // The expected figures come from the stub itself, so the test stays valid if the stub's
        // numbers change.
        val r = JSONObject(TestStub.call("GET", "/sehat-api/staff/reports/ops", null, token))
        open("Admin", "Ops report")
        wait("Generated", sub = true)
        wait("Open orders: ${r.getInt("openOrders")}"); wait("Unpaid orders: ${r.getInt("unpaidOrders")}")
        wait("Low stock: ${r.getInt("lowStock")}"); wait("Assigned patients: ${r.getInt("activeAssignments")}")
    }
}

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2400dp")
class AdminNoAccessTest {
    @get:Rule(order = 0) val signIn = TestStub.signedIn("care1@sehat.test", "Care1#2026")
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun careUserGetsNoAdminTile() {
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Your role has no admin access.").fetchSemanticsNodes().isNotEmpty() }
        // Exact-text match: no node may read just "Admin".
        assertFalse(rule.onAllNodesWithText("Admin").fetchSemanticsNodes().isNotEmpty())
    }
}
