/*
 * Tests guidance article editing as a care user on a very tall screen. It covers the list filters,
 * the full article lifecycle from creation through save, publish, unpublish and delete, picture
 * upload both before and after the first save, and the image controls for alignment, size, order
 * and removal. It also checks validation refusals and the marker helpers. Results are confirmed by
 * fetching articles straight from the stub; pickPng answers the picker with a registered content
 * URI.
 */
package com.solmetro.staff

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solmetro.staff.data.StaffSession
import com.solmetro.staff.ui.ensureMarkerInBody
import com.solmetro.staff.ui.removeMarkerFromBody
import java.io.ByteArrayInputStream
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

/**
 * The tall screen keeps the editor and its picture rows laid out, so no step needs to scroll.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h3000dp")
class GuidanceTest {
    @get:Rule(order = 0) val stub = TestStub.signedIn("care1@sehat.test", "Care1#2026")
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Every lookup in this class matches by substring.
     */
    private fun has(t: String) = rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun see(t: String) = rule.waitUntil(20_000) { has(t) }
    private fun gone(t: String) = rule.waitUntil(20_000) { !has(t) }
    /**
     * Clicks the first enabled node with this text, waiting until one exists.
     */
    private fun click(t: String) { rule.onAllNodes(rule.clickable(t))[0].performClick() }
    private fun type(label: String, v: String) = rule.onNodeWithText(label).performTextReplacement(v)
    private fun articles(): List<JSONObject> {
        val token = StaffSession(ApplicationProvider.getApplicationContext()).token
        val a = JSONArray(TestStub.call("GET", "/sehat-api/staff/guidance/articles", null, token))
        return (0 until a.length()).map { a.getJSONObject(it) }
    }
    /**
     * single throws unless exactly one article has this English title.
     */
    private fun article(title: String) = articles().single { it.getString("titleEn") == title }

    private fun pickPng() {
        // System.nanoTime makes each pick use a new URI, so a second picture does not reuse the
        // first one's registration.
        val uri = Uri.parse("content://guidancetest/pic" + System.nanoTime() + ".png")
        // A fixed Base64 image payload, decoded to the bytes the resolver will serve.
        val png = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==",
            Base64.DEFAULT,
        )
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        // The click starts the picker; the result is delivered only after the launch is recorded.
        click("Add picture")
        rule.waitForIdle()
        val shadow = shadowOf(rule.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForIdle()
    }

    private fun fillNew(title: String, body: String = "Walk every day.") {
        click("Guidance"); click("New article")
        type("Title (en)", title); type("Body (en)", body)
        // Both Urdu fields are filled, because saving needs every field.
        type("Title (ur)", "روزانہ چہل قدمی"); type("Body (ur) — main text", "ہر روز چلیں۔")
    }

    @Test
    fun listFiltersNewSavePublishUnpublishDelete() {
        click("Guidance"); see("Drink enough water")
        // Draft shows only drafts, so the published seed article must vanish.
        click("Draft"); see("Foot care with diabetes"); gone("Drink enough water")
        click("Published"); see("Checking blood pressure at home"); gone("Foot care with diabetes")
        click("All"); click("Drink enough water"); see("Edit article")
        click("←")
        fillNew("Walking")
        // The first save creates the article and keeps the editor open on it as a draft.
        click("Save"); see("Status: DRAFT"); see("Edit article")
        val id = article("Walking").getString("id")
        type("Body (en)", "Walk every day, twice.")
        // Waits on the stub's stored body, because the UI gives no distinct signal for a second
        // save.
        click("Save"); rule.waitUntil(20_000) { article("Walking").getString("bodyEn") == "Walk every day, twice." }
        // The id is unchanged, so the second save updated the same article instead of creating
        // another.
        assertEquals(id, article("Walking").getString("id"))
        click("Publish"); see("Status: PUBLISHED")
        click("Back to the list"); click("Published"); gone("Foot care"); see("Walking")
        click("Walking"); click("Unpublish"); see("Status: DRAFT")
        click("Back to the list"); click("Draft"); gone("Drink enough"); see("Walking")
        // Deleting asks for confirmation first, and OK confirms it.
        click("Walking"); click("Delete article"); see("Delete this article for good?"); click("OK")
        see("Foot care with diabetes"); gone("Walking")
        assertTrue(articles().none { it.getString("id") == id })
    }

    @Test
    fun pictureQueuedBeforeSaveThenAddAlignSizeMoveRemove() {
        fillNew("Pictures")
        pickPng()
        // Before the first save the picture is only queued, since the article has no id yet.
        see("1 picture(s) will upload on save")
        // A queued picture is marked in the body with a temporary id.
        see("{{img:tmp-")
        click("Save"); see("Saved"); gone("will upload on save")
        val a = article("Pictures")
        val first = a.getJSONArray("images").getJSONObject(0).getString("id")
        // On save, the temporary marker is replaced with the real image id in both language
        // bodies.
        for (b in listOf("bodyEn", "bodyUr")) {
            assertTrue(a.getString(b).contains("{{img:$first}}")); assertFalse(a.getString(b).contains("tmp-"))
        }
        // Two nodes carry the picture's description, one for each language body.
        rule.waitUntil(20_000) { rule.onAllNodesWithContentDescription("picture $first").fetchSemanticsNodes().size == 2 }

        // Once the article exists, a picked picture uploads at once without a save.
        pickPng()
        rule.waitUntil(20_000) { article("Pictures").getJSONArray("images").length() == 2 }
        val second = article("Pictures").getJSONArray("images").getJSONObject(1).getString("id")
        // The new picture's marker lands in the Urdu body as well.
        rule.waitUntil(20_000) { article("Pictures").getString("bodyUr").contains("{{img:$second}}") }
        see("{{img:$second}}")
        // These controls act on the first picture row, as the check on image 0 below shows.
        click("left"); click("LARGE")
        rule.waitUntil(20_000) { article("Pictures").getJSONArray("images").getJSONObject(0).let { it.getString("size") == "LARGE" && it.getString("align") == "left" } }
        // Moving the first picture down swaps the order, making it second in the stub's image
        // list.
        click("↓")
        rule.waitUntil(20_000) { article("Pictures").getJSONArray("images").getJSONObject(1).getString("id") == first }
        fun rowTop(id: String) = rule.onAllNodesWithText("{{img:$id}}").fetchSemanticsNodes().first().boundsInRoot.top
        // The on-screen rows follow the new order: the first picture's marker now sits lower.
        rule.waitUntil(20_000) { rowTop(first) > rowTop(second) }
        // After the swap the second Remove button belongs to the first picture, which the checks
        // below confirm is gone.
        rule.onAllNodesWithText("Remove")[1].performClick()
        rule.waitUntil(20_000) { article("Pictures").getJSONArray("images").length() == 1 }
        rule.waitUntil(20_000) { article("Pictures").let { !it.getString("bodyEn").contains(first) && !it.getString("bodyUr").contains(first) } }
    }

    @Test
    fun missingFieldOrTooManyWordsSendsNothing() {
        fillNew("Short")
        // Clearing one required field is enough to refuse the save.
        type("Title (ur)", "")
        click("Save"); see("fill_all_fields")
        // 1501 words in the English body is one over the limit.
        type("Title (ur)", "عنوان"); type("Body (en)", "word ".repeat(1501))
        see("1501 / 1500 words")
        click("Save"); see("Body max 1500 words per language")
        // Neither refusal created an article on the stub.
        assertTrue(articles().none { it.getString("titleEn") == "Short" })
    }

    @Test
    fun markersAddOnceAndRemoveCleanly() {
        // Adding the same marker twice keeps one copy, appended after a blank line.
        val b = ensureMarkerInBody(ensureMarkerInBody("Intro", "x1"), "x1")
        assertEquals("Intro\n\n{{img:x1}}", b)
        // Removal drops every copy of the marker along with its blank-line separator.
        assertEquals("Intro\n\nEnd", removeMarkerFromBody("Intro\n\n{{img:x1}}\n\nEnd\n\n{{img:x1}}", "x1"))
    }
}
