/*
 * Drives the meter detail screen through the app's UI, from sign-in to a single meter, and checks
 * its edits, usage figures, statement link and emailed-code deactivation. A separate test builds
 * MeterDetailViewModel directly to check that a slow answer for an earlier meter cannot overwrite
 * a later one. Both UI tests launch the app and share openMeter, so each starts from the same
 * signed-in meter page, and the server behind Host.api supplies both the data and the one-time
 * codes.
 */
package com.dorronex.water.meters

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.dorronex.water.data.EventTracker
import com.dorronex.water.testing.Host
import com.dorronex.water.testing.idleUntil
import com.dorronex.water.testing.LANDLORD
import com.dorronex.water.testing.launchApp
import com.dorronex.water.testing.signIn
import com.dorronex.water.testing.waitForText
import com.dorronex.water.testing.waitUntilEnabled
import com.dorronex.water.ui.meters.MeterDetailViewModel
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeterDetailTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** Signs in and opens meter m-101 through Meters → Kilimani Court. */
    private fun openMeter() {
        // Each step waits for the next screen's text before clicking, because a click on a node
        // that has not yet composed fails at once instead of waiting.
        compose.signIn()
        compose.onNode(hasText("Meters") and isSelectable()).performClick()
        compose.waitForText("Kilimani Court")
        compose.onNodeWithText("Kilimani Court").performClick()
        compose.waitForText("0317000043917")
        compose.onNodeWithText("0317000043917").performClick()
        // "Custom label" is treated as the sign that the detail screen has loaded, so later
        // lookups start from a fully drawn page.
        compose.waitForText("Custom label")
    }

    /**
     * Matches on a substring, so a long line such as the usage summary can be reached by any part
     * of its text; it scrolls the screen's only scrollable node.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true))

    @Test
    fun meterDetailSavesLabelAndPriceShowsUsageAndOpensStatement() {
        launchApp().use {
            openMeter()
            compose.onNode(hasText("Label") and hasSetTextAction()).performTextReplacement("Unit 1 North")
            // The screen has two Save buttons: index 0 saves the label and index 1, used below,
            // saves the price, so reordering them on screen breaks this test.
            compose.onAllNodesWithText("Save")[0].performClick()
            compose.waitForText("Label saved.")
            compose.onNodeWithText("Unit 1 North").assertExists()
            compose.onNode(hasText("Price (KES)") and hasSetTextAction()).performTextReplacement("275")
            compose.onAllNodesWithText("Save")[1].performClick()
            compose.waitForText("Price updated.")
            // Clear is pressed right after the price is saved, so the flow also checks that a
            // price set moments earlier can be removed.
            compose.onNodeWithText("Clear").performClick()
            compose.waitForText("Price cleared.")
            scrollTo("Recipients: 1 active number(s).")
            scrollTo("17.00 m³ · Info Units total: 412.60")
            compose.onNodeWithText("Cost: KES 4250.00").assertExists()
            scrollTo("SFWRZSNB20")
            // Scrolling first is needed because performClick acts only on a node that has been
            // composed, and the button sits below the fold.
            scrollTo("Open statement")
            compose.onNodeWithText("Open statement").performClick()
            compose.waitForText("Gross collected")
            // Opening the statement from a meter must prefill the Meter number field with that
            // meter's number.
            compose.onNode(hasText("Meter number") and hasSetTextAction()).assert(hasText("0317000043917"))
        }
    }

    @Test
    fun deactivationNeedsTheEmailedCodeCancelAndResendWork() {
        launchApp().use {
            openMeter()
            scrollTo("Deactivate meter…")
            compose.onNodeWithText("Deactivate meter…").performClick()
            compose.waitForText("Confirm deactivation")
            // Cancel must close the dialog without deactivating, checked before the real attempt
            // so a dismissed dialog leaves the meter untouched.
            compose.onNodeWithText("Cancel").performClick()
            compose.onNodeWithText("Confirm deactivation").assertDoesNotExist()
            compose.onNodeWithText("Deactivate meter…").performClick()
            compose.waitForText("Confirm deactivation")
            // Opening the dialog sends a code, so a code must already exist here; the !! fails the
            // test if none was sent.
            val first = Host.api.lastCode(LANDLORD)!!
            compose.onNodeWithText("Resend code").performClick()
            compose.waitUntil(10_000) { Host.api.lastCode(LANDLORD) != first }
            // The dialog ignores a full code while the resend is still busy.
            compose.waitUntilEnabled("Resend code")
            val otp = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
            // The older code is typed first and must be rejected, which shows a resend replaces
            // the earlier code rather than adding a second valid one.
            otp.performTextInput(first)
            compose.waitForText("That code is incorrect or has expired.")
            otp.performTextReplacement(Host.api.lastCode(LANDLORD)!!)
            // After the newest code is accepted the button flips to "Activate meter…", which is
            // how the test sees that the meter is now inactive.
            compose.waitForText("Activate meter…")
            compose.onNodeWithText("Confirm deactivation").assertDoesNotExist()
        }
    }

    @Test
    fun aLateAnswerForTheEarlierMeterDoesNotReplaceTheCurrentOne() {
        val release = CountDownLatch(1)
        // The latch is given to the repository for the meters/m-101 path, so the answer for the
        // first meter stays pending until release.countDown().
        val repo = Host.heldRepository("meters/m-101", release)
        val vm = MeterDetailViewModel(repo, EventTracker(repo.api, ApplicationProvider.getApplicationContext()))
        vm.start("m-101")
        // Starting m-102 while m-101 is still pending is the race under test: the later start must
        // win even though its answer arrives first.
        vm.start("m-102")
        assertTrue(idleUntil { vm.ui.value.data?.meter?.id == "m-102" })
        release.countDown()
        // idleUntil must return false here, meaning the shown meter never leaves m-102 during the
        // two seconds after the held m-101 answer is let go.
        assertFalse(idleUntil(2_000) { vm.ui.value.data?.meter?.id != "m-102" })
    }
}
