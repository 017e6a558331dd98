/*
 * Robolectric Compose tests for the patients screen, run as a care user and as an admin. Small
 * extensions on any Android Compose test rule give the shared steps. One opens Patients from home
 * and waits for a given name. One waits for a node to vanish. One confirms the open dialog. A
 * matcher picks a button by label inside one patient's card. The care tests check what that role
 * can see. The admin tests cover search, the inactive toggle, assign, end, hide, restore and
 * delete, and the checks the form makes before anything is sent.
 */
package com.solmetro.staff

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Star projections let these helpers extend a compose rule for any activity type.
 */
private typealias Rule4 = AndroidComposeTestRule<*, *>

/**
 * Checks once, with no waiting, whether any node matches m.
 */
private fun Rule4.seen(m: SemanticsMatcher) = onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
/**
 * Polls for up to 20 seconds until no node matches m.
 */
private fun Rule4.waitGone(m: SemanticsMatcher) = waitUntil(20_000) { !seen(m) }

/** Home → Patients, then waits for [first] to be listed. */
private fun Rule4.openPatients(first: String) {
    waitFor(hasText("Patients"))
    // Scrolls first because the Patients entry may be below the visible part of home, where a
    // click would fail.
    onNodeWithText("Patients").performScrollTo().performClick()
    waitFor(hasText(first))
}

/** A button [label] inside the card of [patient]. */
private fun inCard(label: String, patient: String) = hasText(label) and hasAnyAncestor(hasText(patient))

/**
 * onNodeWithText needs exactly one "OK" node, so this fails if no dialog is open or if two are.
 */
private fun Rule4.confirm() {
    onNodeWithText("OK").performClick()
}

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1600dp")
class PatientsCareTest {
    /**
     * Order 0 runs TestStub's sign-in before the compose rule at order 1 launches MainActivity.
     */
    @get:Rule(order = 0) val stub = TestStub.signedIn("care1@sehat.test", "Care1#2026")
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun careSeesOwnPatientsAndAssignments() {
        rule.openPatients("Amina Khan")
        rule.waitFor(hasText("diabetes follow-up", substring = true))
        rule.onNodeWithText("My patients").assertExists()
        rule.onNodeWithText("Active assignments").assertExists()
        rule.onAllNodesWithText("Rashid Ali")[0].assertExists()
        // A patient not on this care user's list must not appear, so the list is limited to that
        // user.
        rule.onNodeWithText("Zainab Bibi").assertDoesNotExist()
        // For a non-admin the screen shows this note, and the More menu that holds delete does not
        // appear at all.
        rule.onNodeWithText("Only an admin can delete patients.").assertExists()
        rule.onNodeWithText("More").assertDoesNotExist()
    }

    @Test
    fun openingARowShowsTheChartWithTheName() {
        rule.openPatients("Rashid Ali")
        rule.onAllNodesWithText("Rashid Ali")[0].performClick()
        // The placeholder text goes away once a chart is open, which shows the row click took
        // effect.
        rule.waitGone(hasText("Open a patient to see the chart and care thread."))
        rule.onAllNodesWithText("Rashid Ali", substring = true)[0].assertExists()
    }
}

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1600dp")
class PatientsAdminTest {
    @get:Rule(order = 0) val stub = TestStub.signedIn("admin@sehat.test", "Admin#2026")
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The search field is found by its placeholder text, so this must match the screen's text
     * exactly.
     */
    private val search = "Search patients (2+ letters)"

    @Test
    fun directorySearchesFromTwoLettersAndIncludesInactive() {
        rule.openPatients("Nadia Noor")
        rule.onNodeWithText("Karim Shah").assertDoesNotExist()
        // Two letters start a search, so a patient whose name does not contain them drops out of
        // the list.
        rule.onNodeWithText(search).performTextInput("za")
        rule.waitGone(hasText("Amina Khan"))
        rule.waitFor(hasText("Zainab Bibi"))
        // With one letter left the filter no longer applies, and the full list comes back.
        rule.onNodeWithText(search).performTextReplacement("z")
        rule.waitFor(hasText("Amina Khan"))
        rule.onNodeWithText(search).performTextReplacement("")
        rule.onNodeWithText("Show inactive").performClick()
        // Both matchers apply to the same node, so a single merged row must carry both the name
        // and the Inactive tag.
        rule.waitFor(hasText("Karim Shah") and hasText("Inactive"))
        // The toggle's label changes once inactive patients are shown.
        rule.onNodeWithText("Hide inactive").assertExists()
    }

    @Test
    fun assignsAPatientToCareStaffWithAReason() {
        rule.openPatients("Nadia Noor")
        // Clicking Assign on a card preselects that patient in the form, as the next line checks.
        rule.onNode(inCard("Assign", "Nadia Noor")).performClick()
        rule.onNodeWithText("Patient: Nadia Noor").assertExists()
        rule.onNodeWithText("CARE staff").performClick()
        // The staff list loads only after the CARE role is chosen, so the test waits for the entry
        // to appear.
        rule.waitFor(hasText("care2@sehat.test"))
        rule.onNodeWithText("care2@sehat.test").performClick()
        rule.onNodeWithText("Reason").performTextInput("new referral")
        rule.onAllNodesWithText("Assign")[0].performClick() // the form's button comes before the rows
        rule.waitFor(hasText("Patient assigned"))
        // The new row shows the patient followed by an arrow and the assigned staff member's name.
        rule.waitFor(hasText("Nadia Noor") and hasText("→ Sana Iqbal"))
        rule.onNodeWithText("Active assignments").performClick()
        // The reason typed in the form appears on the assignment row.
        rule.waitFor(hasText("new referral", substring = true))
    }

    @Test
    fun endsAnAssignmentAfterConfirm() {
        rule.openPatients("Amina Khan")
        rule.onNodeWithText("Active assignments").performClick()
        // Active assignments loads asynchronously, so the test waits for the card's button before
        // clicking it.
        rule.waitFor(inCard("End assignment", "Amina Khan"))
        rule.onNode(inCard("End assignment", "Amina Khan")).performClick()
        rule.onNodeWithText("End this assignment?").assertExists()
        rule.confirm()
        rule.waitFor(hasText("Assignment ended"))
        // Only the ended assignment goes away; another patient's assignment must stay, as the next
        // line checks.
        rule.waitGone(hasText("Amina Khan"))
        rule.onAllNodesWithText("Rashid Ali")[0].assertExists()
    }

    @Test
    fun hidesAndRestoresAPatient() {
        rule.openPatients("Amina Khan")
        rule.onNode(inCard("More", "Amina Khan")).performClick()
        rule.onNodeWithText("Hide").performClick()
        rule.onNodeWithText("Hide this patient from the lists?").assertExists()
        rule.confirm()
        // Hiding takes the patient out of the default list without deleting them.
        rule.waitGone(hasText("Amina Khan"))
        rule.onNodeWithText("Show inactive").performClick()
        rule.waitFor(hasText("Amina Khan") and hasText("Inactive"))
        rule.onNode(inCard("More", "Amina Khan")).performClick()
        rule.onNodeWithText("Restore").performClick()
        // Restore removes the Inactive tag, and the patient then shows in the normal list again.
        rule.waitGone(hasText("Amina Khan") and hasText("Inactive"))
        rule.waitFor(hasText("Amina Khan"))
    }

    @Test
    fun deletesAPatientAfterConfirm() {
        rule.openPatients("Nadia Noor")
        rule.onNode(inCard("More", "Nadia Noor")).performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Delete this patient and the chart for good?").assertExists()
        rule.confirm()
        // Deleting differs from hiding: the next lines show the patient is absent even with
        // inactive patients shown.
        rule.waitGone(hasText("Nadia Noor"))
        rule.onNodeWithText("Show inactive").performClick()
        // Waiting for an inactive patient confirms the toggle has taken effect before the absence
        // is checked.
        rule.waitFor(hasText("Karim Shah"))
        rule.onNodeWithText("Nadia Noor").assertDoesNotExist()
    }

    @Test
    fun assignNeedsAPatientAndAStaffMemberAndSendsNothingWithout() {
        rule.openPatients("Nadia Noor")
        // With no patient picked, the first Assign node is the form's button, and the screen's own
        // check answers.
        rule.onAllNodesWithText("Assign")[0].performClick()
        rule.onNodeWithText("Pick a patient first.").assertExists()
        rule.onNode(inCard("Assign", "Nadia Noor")).performClick()
        // Now a patient is picked but no staff member, so the second check message shows.
        rule.onAllNodesWithText("Assign")[0].performClick()
        rule.onNodeWithText("Pick a CARE staff member.").assertExists()
        // The server answers these cases with its raw key; the texts above come from the screen's
        // own check, before anything is sent.
        rule.waitForIdle()
        // The absence of any arrow row for this patient shows that no assignment was created.
        rule.onNode(hasText("Nadia Noor") and hasText("→", substring = true)).assertDoesNotExist()
    }
}
