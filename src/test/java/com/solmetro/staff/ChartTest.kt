/*
 * Holds shared test helpers for driving the UI and reading the stub, plus chart tests for a care
 * user. The helpers wait by polling the semantics tree for up to 20 seconds, tap only enabled
 * nodes after scrolling them into view, and read the signed-in token so the stub can be queried
 * directly. openChart walks from home to a patient's chart the way a user would. The tests check
 * the seeded chart content and then save notes, tips and medicine plans through the UI, confirming
 * each change on the stub. They also check that a blank note and tips for a patient without
 * consent stay disabled.
 */
package com.solmetro.staff

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solmetro.staff.data.StaffSession
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The !! throws when no one is signed in, so this helper is only usable in signed-in tests.
 */
internal fun token() = StaffSession(ApplicationProvider.getApplicationContext()).token!!

/**
 * Prefixes the stub's API root and parses the response as one JSON object.
 */
internal fun stubGet(path: String) = JSONObject(TestStub.call("GET", "/sehat-api$path", null, token()))

/**
 * Substring match: any node containing t ends the wait.
 */
internal fun ComposeTestRule.waitText(t: String) =
    waitUntil(20_000) { onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }

/**
 * Passes once no node contains t, which is also true right away for text that never appeared.
 */
internal fun ComposeTestRule.waitGone(t: String) =
    waitUntil(20_000) { onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isEmpty() }

/** A button stays disabled while its screen loads: wait until the one with this text can be clicked. */
internal fun ComposeTestRule.clickable(t: String) = (hasText(t) and isEnabled()).also { waitFor(it) }

/**
 * Polls up to 20 seconds for any node matching m; it fails the test on timeout.
 */
internal fun ComposeTestRule.waitFor(m: SemanticsMatcher) = waitUntil(20_000) { onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }

/**
 * clickable waits until the node is enabled, then the node is scrolled into view so the click
 * lands.
 */
internal fun ComposeTestRule.tap(t: String) = onNode(clickable(t)).performScrollTo().performClick()

/**
 * Replaces the whole field content, so earlier text in the field does not remain.
 */
internal fun ComposeTestRule.type(label: String, v: String) = onNodeWithText(label).performScrollTo().performTextReplacement(v)

/** Home -> Patients -> the patient, as a user would. */
internal fun ComposeTestRule.openChart(name: String) {
    // The dashboard's figures push the tools down when they land: wait for them first.
    waitText("Assigned patients")
    // More than one node may read "Patients", and the first is used.
    onAllNodesWithText("Patients")[0].performScrollTo().performClick()
    waitUntil(20_000) { onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty() }
    onAllNodesWithText(name)[0].performScrollTo().performClick()
    // "Latest vitals" appearing marks the chart as loaded before the caller's steps start.
    waitText("Latest vitals")
}

@RunWith(AndroidJUnit4::class)
class ChartTest {
    @get:Rule(order = 0) val signedIn = TestStub.signedIn("care1@sehat.test", "Care1#2026")
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun chartShowsAndChanges() {
        rule.openChart("Amina Khan")
        listOf("BP: 138/88 mmHg", "Fasting sugar trending high", "Evening walk", "08:00 · Metformin 500mg", "Amlodipine 5mg")
            .forEach { rule.onAllNodesWithText(it, substring = true)[0].assertExists() }

        rule.type("Add a note", "Call booked for Friday")
        rule.tap("Save note")
        rule.waitText("Note saved")
        // Requiring no set-text action matches the saved note in the list, not the text still in
        // the input field.
        rule.waitFor(hasText("Call booked for Friday") and !hasSetTextAction())

        rule.type("Tip title", "Drink water")
        rule.type("Tip text", "Eight glasses a day")
        rule.tap("Send tip")
        rule.waitText("Tip sent")
        rule.waitFor(hasText("Drink water") and !hasSetTextAction())
        // Hides the first tip, which the stub check below expects to be the one just sent.
        rule.onAllNodes(rule.clickable("Hide"))[0].performScrollTo().performClick()
        rule.waitText("Tip hidden")
        val tip = stubGet("/staff/patients/p_amina").getJSONArray("tips").getJSONObject(0)
        // Comparing the pair checks the title and the hidden flag in one assertion.
        assertEquals("Drink water" to true, tip.getString("title") to tip.getBoolean("hidden"))

        rule.tap("Add medicine")
        rule.type("Medicine", "Paracetamol")
        rule.type("Dose", "1 tablet")
        rule.tap("Save plan")
        rule.waitText("Plan saved")
        val plans = stubGet("/staff/patients/p_amina").getJSONArray("medPlans")
        // The newly saved plan is the last one in the stub's list.
        val plan = plans.getJSONObject(plans.length() - 1)
        assertEquals("Paracetamol", plan.getString("medicineName"))
        // No times were entered, so this checks the plan's default times of 08:00 and 20:00.
        assertEquals("[\"08:00\",\"20:00\"]", plan.getJSONArray("scheduleTimes").toString())
        assertEquals(LocalDate.now().toString(), plan.getString("startDate"))

        // Removes the last plan, the one just added, and the count check below relies on that.
        rule.onAllNodes(rule.clickable("Remove")).onLast().performScrollTo().performClick()
        rule.waitText("Removed")
        assertEquals(plans.length() - 1, stubGet("/staff/patients/p_amina").getJSONArray("medPlans").length())
    }

    @Test
    fun blankNoteIsNotSent() {
        rule.openChart("Amina Khan")
        rule.type("Add a note", "   ")
        // A note of only spaces keeps Save disabled, so nothing can be sent.
        rule.onNodeWithText("Save note").assertIsNotEnabled()
    }

    @Test
    fun tipsAreLockedWithoutConsent() {
        // The seeded Rashid Ali has not allowed care tips, so tip sending is locked.
        rule.openChart("Rashid Ali")
        rule.onNodeWithText("Locked: no consent for care tips.").assertExists()
        rule.onNodeWithText("The patient has to allow care tips first.").assertExists()
        rule.onNodeWithText("Send tip").assertIsNotEnabled()
    }
}
