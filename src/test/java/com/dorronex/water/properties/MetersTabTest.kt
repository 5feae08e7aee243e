/*
 * Tests the Meters tab: a signed-in landlord's property list with meter counts, and a brand-new
 * account's error and empty states. The second test also covers the forced password change on
 * first sign-in, then stops and restarts the server so the same screen shows its offline error and
 * then, after a pull to refresh, its empty list.
 */
package com.dorronex.water.properties

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.dorronex.water.testing.Host
import com.dorronex.water.testing.launchApp
import com.dorronex.water.testing.signIn
import com.dorronex.water.testing.typeInto
import com.dorronex.water.testing.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MetersTabTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Matches only selectable nodes, so it clicks navigation tabs and not other text with the same
     * label.
     */
    private fun tab(label: String) = compose.onNode(hasText(label) and isSelectable()).performClick()

    @Test
    fun metersTabListsPropertiesAndOpensOne() {
        launchApp().use {
            compose.signIn()
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("Your properties and their meters"))
            compose.onNodeWithText("Your properties and their meters").performClick()
            compose.waitForText("Kilimani, Nairobi · 4 meters")
            compose.onNodeWithText("Rongai Heights").assertExists()
            // The count is singular for one meter, as against "4 meters" above.
            compose.onNodeWithText("Roysambu, Nairobi · 1 meter").assertExists()
            compose.onNodeWithText("Kilimani Court").performClick()
            compose.waitForText("0317000043917")
        }
    }

    /** A new account: the Meters tab's error state while offline, a pull to an empty list, no payouts. */
    @Test
    fun newAccountShowsErrorThenEmptyStates() {
        launchApp().use {
            // expect names the text that signIn waits for; a temporary password leads to the
            // set-password screen and not to the home screen.
            compose.signIn("newlandlord@example.com", "Temp#1234", expect = "Set your own password")
            compose.typeInto("Current (temporary) password", "Temp#1234")
            compose.typeInto("New password", "Amina#2025")
            compose.typeInto("Confirm new password", "Amina#2025")
            compose.onNodeWithText("Save password").performClick()
            // The account holder's name appears only once the new password is saved and the home
            // screen has loaded.
            compose.waitForText("Amina Hassan")
            Host.api.stop()
            try {
                tab("Meters")
                compose.waitForText("No connection. Can't reach the server, try again.")
            } finally {
                // Restarts in finally, so a failed step above cannot leave the server down.
                Host.api.start(System.getProperty("water.stub.port", "8787").toInt())
            }
            // A downward swipe is the pull to refresh; with the server back, the reload must
            // replace the error with the empty list message.
            compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
            compose.waitForText("No properties yet.")
            tab("Home")
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("What has been paid out to you"))
            compose.onNodeWithText("What has been paid out to you").performClick()
            compose.waitForText("No payouts yet. They appear here once collected money is paid out.")
        }
    }
}
