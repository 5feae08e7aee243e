/*
 * Checks the payouts screen reached from the home page: the header totals, a scheduled payout
 * card, and one card for each status label. scrollTo brings each expected text into view in the
 * screen's scrollable list; performScrollToNode fails if no matching node exists, so each scroll
 * also checks that the text is present.
 */
package com.dorronex.water.payouts

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.dorronex.water.testing.launchApp
import com.dorronex.water.testing.signIn
import com.dorronex.water.testing.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PayoutsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun scrollTo(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    @Test
    fun payoutsShowHeaderTotalsAndLabelledCards() {
        launchApp().use {
            compose.signIn()
            // The entry sits lower on the home screen, so it is scrolled into view before the
            // click.
            scrollTo("What has been paid out to you")
            compose.onNodeWithText("What has been paid out to you").performClick()
            compose.waitForText("Paid out")
            // Instant and scheduled payouts that did not fail: 4073 + 539 + 1798 + 2708.
            compose.onNodeWithText("KES 9,118.00").assertExists()
            compose.onNodeWithText("9").assertExists()
            compose.onNodeWithText("KES 3,450.00").assertExists()
            scrollTo("SLM2K9PQ1B")
            compose.onNodeWithText("Scheduled payout").assertExists()
            // Each label must exist somewhere in the list, since scrollTo fails the test when no
            // node carries that text.
            for (label in listOf("Retrying", "Paid manually", "Applied to debt", "Added to next payout", "In owner's paybill", "Resolved")) {
                scrollTo(label)
            }
            compose.onNodeWithText("INV-1077").assertExists()
        }
    }
}
