/*
 * Tests the property detail screen through the UI and also tests searchMeters, minPayment and
 * PropertyDetailViewModel directly. The UI test covers meter search, setting one price for every
 * meter with its minimum payment hint, and opening the property statement. The direct tests check
 * the search ranking and fee rounding with fixed inputs, and check that a late answer for an
 * earlier property cannot replace the one started later.
 */
package com.dorronex.water.properties

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.dorronex.water.data.EventTracker
import com.dorronex.water.data.api.PropertyDetailResponse.PropertyMeter
import com.dorronex.water.testing.Host
import com.dorronex.water.testing.idleUntil
import com.dorronex.water.testing.launchApp
import com.dorronex.water.testing.signIn
import com.dorronex.water.testing.typeInto
import com.dorronex.water.testing.waitForText
import com.dorronex.water.ui.properties.PropertyDetailViewModel
import com.dorronex.water.ui.properties.searchMeters
import com.dorronex.water.ui.util.minPayment
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PropertyDetailTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun propertyDetailSearchesSetsPriceForAllAndOpensItsStatement() {
        launchApp().use {
            compose.signIn()
            compose.onNode(hasText("Meters") and isSelectable()).performClick()
            compose.waitForText("Kilimani Court")
            compose.onNodeWithText("Kilimani Court").performClick()
            compose.waitForText("KES 3,450.00")
            compose.typeInto("Search meters", "caretaker")
            // The search matches only one of the property's four meters, so one meter is listed
            // and another is hidden.
            compose.waitForText("1 of 4 meters")
            compose.onNodeWithText("0317000043941").assertExists()
            compose.onNodeWithText("0317000043917").assertDoesNotExist()
            compose.onNodeWithText("Clear").performClick()
            compose.waitForText("0317000043917")
            compose.onNodeWithText("Set price for all").performClick()
            compose.typeInto("Price per unit (KES per 1000 L)", "140")
            // 100 L at 140 KES/m³ costs 14 KES net; 15 KES less a 9% fee (1.35, rounded to 1) buys it.
            compose.waitForText("Minimum amount that can be bought at this price: KSh. 15")
            compose.onNodeWithText("Apply to all").performClick()
            // Apply to all must report how many meters were changed, and each meter must then show
            // the new price.
            compose.waitForText("Set price on 4 meters.")
            compose.waitForText("Active · KES 140.00 per m³")
            compose.onNodeWithText("Statement").performClick()
            compose.waitForText("Gross collected")
            // The picker prefilled with the property, and the summary's subject.
            compose.onAllNodesWithText("Kilimani Court").assertCountEquals(2)
        }
    }

    @Test
    fun meterSearchRanksExactThenPrefixThenLabelWordThenSubstring() {
        val meters = listOf(
            PropertyMeter("a", "0317-0000-4391", "Kitchen tap"),
            PropertyMeter("b", "0317000043", "Upper tap"),
            PropertyMeter("c", "0999000001", "Tap room"),
            PropertyMeter("d", "0317000043", "Garden"),
            PropertyMeter("e", "5550317000043", "Store"),
        )
        fun ids(q: String) = searchMeters(meters, q).map { it.id }.joinToString("")
        // Separators are ignored in the number; equal ranks keep the server's order.
        assertEquals("bdae", ids(" 0317 0000 43 "))
        // Matching is case-insensitive: c, whose label starts with "Tap", comes before a and b,
        // whose labels hold "tap" as a later word, and a and b keep their input order.
        assertEquals("cab", ids("TAP"))
        assertEquals("d", ids("garden"))
        assertEquals("", ids("zzz"))
        // A blank query filters nothing and returns every meter in input order.
        assertEquals("abcde", ids("  "))
    }

    @Test
    fun minPaymentRoundsTheFeeHalfUpAtTheGivenRate() {
        // 14 L at 1000 KES/m³ costs 14 KES net: at 10% a 15 KES payment loses 2 (1.5 rounded up).
        assertEquals(16L, minPayment(1000.0, 14.0, 0.1))
        // 15 × 0.09 = 1.35, rounded to 1, leaves 14, which covers the 14 KES price, so 15 is
        // enough at 9%.
        assertEquals(15L, minPayment(1000.0, 14.0, 0.09))
        // A zero price or zero volume gives null instead of a minimum.
        assertNull(minPayment(0.0, 100.0))
        assertNull(minPayment(140.0, 0.0))
        // At a fee rate of 1.0 the whole payment goes to the fee, so no amount buys anything and
        // the result is null.
        assertNull(minPayment(140.0, 100.0, 1.0))
    }

    @Test
    fun aLateAnswerForTheEarlierPropertyDoesNotReplaceTheCurrentOne() {
        val release = CountDownLatch(1)
        // The latch holds back the answer for properties/prop-kilimani until release.countDown(),
        // so the second start's answer arrives first.
        val repo = Host.heldRepository("properties/prop-kilimani", release)
        val vm = PropertyDetailViewModel(repo, EventTracker(repo.api, ApplicationProvider.getApplicationContext()))
        vm.start("prop-kilimani")
        vm.start("prop-rongai")
        assertTrue(idleUntil { vm.ui.value.data?.property?.id == "prop-rongai" })
        release.countDown()
        // Must stay false: during two seconds after the held answer is released, the shown
        // property never changes from prop-rongai.
        assertFalse(idleUntil(2_000) { vm.ui.value.data?.property?.id != "prop-rongai" })
    }
}
