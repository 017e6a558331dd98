/*
 * Robolectric Compose tests for the orders screen, signed in as the admin account. Each test opens
 * Orders from home by clicking visible text, then walks a path: list counts and detail, marking
 * paid and moving fulfilment to a final state; cancelling from an open order; or a filter left
 * with no rows. The third test changes orders through the server API before the screen loads. The
 * list then shows counts that the seeded data alone would not give.
 */
package com.solmetro.staff

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solmetro.staff.data.StaffSession
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2400dp")
class OrdersTest {
    /**
     * Order 0 makes this the outer rule, so TestStub's setup runs before the activity below is
     * launched.
     */
    @get:Rule(order = 0) val stub = TestStub.signedIn("admin@sehat.test", "Admin#2026")
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Polls for up to 20 seconds until some node's whole text equals t, and fails the test on
     * timeout.
     */
    private fun see(t: String) = rule.waitUntil(20_000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Clicks the first node that the rule.clickable matcher returns for t; if no node matches,
     * indexing [0] throws.
     */
    private fun click(t: String) { rule.onAllNodes(rule.clickable(t))[0].performClick() }

    @Test
    fun listDetailPaidAndFulfilmentToDelivered() {
        click("Orders")
        // These chip counts come from the seeded orders: five in all, two unpaid and three open.
        see("All · 5"); see("Unpaid · 2"); see("Open · 3")
        click("Rashid Ali")
        see("+923009876543"); see("Total: PKR 6300"); see("· qty 1 · PKR 1800")
        click("Mark paid"); see("Payment: PAID")
        click("PROCESSING"); see("Fulfilment: PROCESSING")
        click("DISPATCHED"); see("Fulfilment: DISPATCHED")
        click("DELIVERED"); see("Fulfilment: DELIVERED")
        // DELIVERED is a final state, so the detail offers no more fulfilment buttons.
        see("No further moves for this order.")
    }

    @Test
    fun cancelFromAnOpenStateEndsMoves() {
        click("Orders"); click("Zainab Bibi")
        // CANCELLED from an open state also ends the order, just as DELIVERED does in the test
        // above.
        click("CANCELLED"); see("Fulfilment: CANCELLED")
        see("No further moves for this order.")
    }

    @Test
    fun filterWithNoMatchShowsItsOwnEmptyText() {
        // The token comes from the session that the signed-in rule left behind, so the direct
        // calls act as the admin.
        val token = StaffSession(ApplicationProvider.getApplicationContext()).token
        // These two ids account for both unpaid orders, which drops the Unpaid chip from 2 to 0.
        for (id in listOf("ord_1002", "ord_1005")) {
            TestStub.call("POST", "/sehat-api/staff/orders/$id/mark-paid-placeholder", "{}", token)
        }
        // The chip label now reads "Unpaid · 0" because the list loads after the two calls above.
        click("Orders"); click("Unpaid · 0")
        see("No orders match this filter.")
    }
}
