/*
 * Robolectric Compose tests for the shop screens, signed in as the shop account. Helpers click and
 * type by visible label. They read products straight from the server API with the session token,
 * so tests can check stored fields the UI does not show. pickPng answers the app's content picker
 * through Robolectric shadows with a PNG served from a content URI. The tests cover restoring,
 * creating a bundle, editing a price, the form's own validation, soft delete, picture upload
 * before and after the first save, and stock changes against the low-stock threshold.
 */
package com.solmetro.staff

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solmetro.staff.data.StaffSession
import java.io.ByteArrayInputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2400dp")
class ShopTest {
    /**
     * Order 0 lets TestStub sign in before the compose rule at order 1 starts MainActivity.
     */
    @get:Rule(order = 0) val stub = TestStub.signedIn("shop@sehat.test", "Shop#2026")
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Checks once, without waiting, whether a node's full text equals t.
     */
    private fun has(t: String) = rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()
    private fun see(t: String) = rule.waitUntil(20_000) { has(t) }
    private fun click(t: String) { rule.onAllNodes(rule.clickable(t))[0].performClick() }
    /**
     * Replaces rather than appends, so the field holds exactly v even if it was already filled.
     */
    private fun type(label: String, v: String) = rule.onNodeWithText(label).performTextReplacement(v)
    private fun products(): JSONArray {
        val token = StaffSession(ApplicationProvider.getApplicationContext()).token
        return JSONArray(TestStub.call("GET", "/sehat-api/staff/products", null, token))
    }
    /**
     * Finds the first product whose sku matches; first throws NoSuchElementException when none
     * does.
     */
    private fun product(sku: String): JSONObject =
        (0 until products().length()).map { products().getJSONObject(it) }.first { it.getString("sku") == sku }

    /** Answers the GetContent picker with a content URI of a 1x1 PNG. */
    private fun pickPng(button: String) {
        val uri = Uri.parse("content://shoptest/pic.png")
        val png = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==",
            Base64.DEFAULT,
        )
        // The shadow content resolver now returns these bytes when the app opens the URI.
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        click(button)
        // Lets the click launch the picker, so that Robolectric has recorded the
        // started-for-result intent to answer.
        rule.waitForIdle()
        val shadow = shadowOf(rule.activity)
        // Returns RESULT_OK to the recorded request with the URI as data, as a real picker would.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * Opens an empty product form and fills the required fields, leaving the Urdu description
     * blank.
     */
    private fun fillNew(sku: String, price: String) {
        click("Shop"); click("Products"); click("New product")
        type("SKU", sku); type("Price (PKR)", price)
        type("Name (en)", "Test $sku"); type("Name (ur)", "ٹیسٹ"); type("Description (en)", "d")
    }

    @Test
    fun productsListNewBundleAndEdit() {
        click("Shop"); click("Products")
        see("Digital thermometer"); see("Removed")
        // Restores the seeded product marked Removed, and the tag then goes away.
        click("Restore")
        rule.waitUntil(20_000) { !has("Removed") }
        click("New product")
        // Choosing Bundle shows the component fields that are filled next.
        type("SKU", "KIT-2"); click("Bundle")
        type("Component SKU", "GLU-STRIP-50"); type("Component quantity", "2")
        type("Price (PKR)", "2500"); type("Low-stock threshold", "4")
        type("Name (en)", "Strip pack"); type("Name (ur)", "پٹی"); type("Description (en)", "two"); type("Description (ur)", "دو")
        type("Picture link (optional)", "https://img.test/kit.png")
        click("Save product"); see("Saved")
        val kit = product("KIT-2")
        assertEquals("BUNDLE", kit.getString("kind"))
        // The bundle's first component keeps the quantity typed in the form.
        assertEquals(2, kit.getJSONArray("components").getJSONObject(0).getInt("qty"))
        assertEquals("https://img.test/kit.png", kit.getString("imageUrl"))
        click("Back to products"); click("Glucose test strips (50)")
        see("Edit product"); see("GLU-STRIP-50")
        type("Price (PKR)", "1900")
        click("Save product"); see("Saved")
        // The edited product has no picture, so the editor shows this text.
        assertTrue(has("No picture yet"))
        // pricePkr is stored as a number, so 1900 comes back as 1900.0, and a delta of 0.0 allows
        // no difference.
        assertEquals(1900.0, product("GLU-STRIP-50").getDouble("pricePkr"), 0.0)
    }

    @Test
    fun blankFieldAndBadPriceSendNothing() {
        click("Shop"); click("Products"); click("New product")
        type("SKU", "X-1")
        // The form shows the raw validation key, and the check runs before any request.
        click("Save product"); see("fill_required_fields")
        type("Price (PKR)", "abc"); type("Name (en)", "X"); type("Name (ur)", "ایکس")
        // A non-numeric price is caught the same way once the other required fields are filled.
        click("Save product"); see("bad_price")
        // The count stays at the seeded five, so neither failed save created a product.
        assertEquals(5, products().length())
    }

    @Test
    fun softDeleteKeepsEditorOpenThenRestore() {
        click("Shop"); click("Products"); click("Blood pressure monitor")
        // The OK click confirms the remove dialog.
        click("Remove product"); click("OK")
        see("Removed from shop (kept for order history)")
        // Removal is soft: the editor stays open and the product now carries the Removed tag.
        assertTrue(has("Removed") && has("Edit product"))
        click("Restore"); see("Restored to shop")
        // Restore clears the tag and makes the product active on the server again.
        assertTrue(!has("Removed") && product("BP-MON-01").getBoolean("active"))
    }

    @Test
    fun pictureQueuedBeforeFirstSaveThenReplaced() {
        fillNew("PIC-1", "300")
        pickPng("Add picture")
        // A product that has not been saved has nothing to attach to yet, so the picture waits for
        // the save.
        see("Picked: pic.png"); see("The picture uploads when the product is saved.")
        click("Save product"); see("Saved + picture uploaded (app-fit)"); see("Has a picture")
        val first = product("PIC-1").getString("imageUrl")
        // The uploaded picture is served from a /media/ path.
        assertTrue(first.contains("/media/"))
        pickPng("Choose picture")
        // For a product that is already saved, a new picture uploads at once and replaces the old
        // one, so the URL changes.
        see("Picture adjusted for shop — uploaded")
        assertTrue(product("PIC-1").getString("imageUrl") != first)
    }

    @Test
    fun inventoryAdjustFollowsThresholdAndSetsPicture() {
        click("Shop"); click("Inventory")
        see("Product: Blood pressure monitor"); see("In stock 2 · low at 3")
        // Two products start at or below their threshold, and each shows one Low tag.
        assertEquals(2, rule.onAllNodesWithText("Low").fetchSemanticsNodes().size)
        type("Change (+ or -)", "+5"); type("Note", "delivery"); click("Apply")
        // Stock 2 plus 5 gives 7, which is above the threshold of 3, so one Low tag goes away.
        see("In stock 7 · low at 3")
        assertEquals(1, rule.onAllNodesWithText("Low").fetchSemanticsNodes().size)
        // Taking 5 away again gives 2, which is below 3, so the tag comes back.
        type("Change (+ or -)", "-5"); click("Apply")
        see("In stock 2 · low at 3")
        assertEquals(2, rule.onAllNodesWithText("Low").fetchSemanticsNodes().size)
        pickPng("Set picture")
        // The inventory screen sets the picture on the selected product, which is named by its
        // sku.
        see("Picture set · BP-MON-01")
        assertTrue(product("BP-MON-01").getString("imageUrl").contains("/media/"))
    }
}
