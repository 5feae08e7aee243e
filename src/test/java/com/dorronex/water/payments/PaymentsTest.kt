/*
 * Tests the payments list: searching and clearing filters, a one-day date range, paging to the
 * end, and reloads caused by notification refreshes. Each test signs in and opens the Payments tab
 * with openPayments, then drives the list through the helpers below. Expected rows come from the
 * seed data the server serves, and Host.api.log records each request so the tests can count
 * transaction fetches.
 */
package com.dorronex.water.payments

import android.app.DatePickerDialog
import android.content.DialogInterface
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import com.dorronex.water.push.AppLinks
import com.dorronex.water.testing.Host
import com.dorronex.water.testing.launchApp
import com.dorronex.water.testing.signIn
import com.dorronex.water.testing.typeInto
import com.dorronex.water.testing.waitForText
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PaymentsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun openPayments() {
        compose.signIn()
        compose.onNode(hasText("Payments") and isSelectable()).performClick()
        // The first page holds the latest 10 payments, so this text marks the list's first load as
        // finished.
        compose.waitForText("Showing the latest 10 payments")
    }

    /**
     * Unlike onNodeWithText, this returns a boolean instead of failing when the node is missing,
     * so it can be used inside assertions and wait conditions.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Swipes the list up until [text] shows (each page loads as the end comes into view). */
    private fun scrollUntil(text: String) = compose.waitUntil(30_000) {
        // waitUntil calls this block over and over, so each check swipes once more, until the text
        // shows or 30 seconds pass.
        compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeUp() }
        shown(text)
    }

    /**
     * Counts every transactions request so far, whether first page, next page or search, for
     * comparing before and after an action.
     */
    private fun transactionGets() = Host.api.log.count { it.startsWith("GET /api/transactions") }

    @Test
    fun searchNarrowsTheRowsAndClearBringsThemBack(): Unit = launchApp().use {
        openPayments()
        compose.typeInto("Search", "kamau")
        // Only 7 seed payments match "kamau", and rows for other names, such as FAITH CHEPKOECH,
        // must disappear.
        compose.waitForText("7 payments")
        assertTrue(shown("JOHN KAMAU") && shown("PETER KAMAU") && !shown("FAITH CHEPKOECH"))
        // A query with no matches must show the empty-filter message, and Clear filters must bring
        // back the unfiltered first page.
        compose.typeInto("Search", "zz")
        compose.waitForText("No payments match these filters.")
        compose.onNodeWithText("Clear filters").performClick()
        compose.waitForText("Showing the latest 10 payments")
        assertTrue(shown("FAITH CHEPKOECH"))
    }

    /** Picks [day] in the date picker that [button] opens. */
    private fun pick(button: String, day: LocalDate) {
        compose.onNodeWithText(button).performClick()
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog counts months from 0 while LocalDate counts from 1, hence the minus
        // one: a March date is passed as month 2.
        dialog.updateDate(day.year, day.monthValue - 1, day.dayOfMonth)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun fromAndToTheSameDayShowOnlyThatDaysPayments(): Unit = launchApp().use {
        openPayments()
        val eat = ZoneId.of("Africa/Nairobi")
        // Four days back in Nairobi time, so the range covers a full past day rather than today,
        // which is still filling.
        val day = LocalDate.now(eat).minusDays(4)
        // The seed's payments that fell on that EAT day, by receipt.
        val seed = Json.parseToJsonElement(File(System.getProperty("water.stub.seed") ?: "stubs/seed.json").readText())
        val now = System.currentTimeMillis()
        // Each seed payment carries minutesAgo instead of a date, so its time is now minus
        // minutesAgo × 60,000 ms; for example 1,440 minutes ago lands one day back, and only
        // payments whose Nairobi date equals day are kept.
        val expected = seed.jsonObject["accounts"]!!.jsonArray[0].jsonObject["payments"]!!.jsonArray.map { it.jsonObject }
            .filter { Instant.ofEpochMilli(now - it["minutesAgo"]!!.jsonPrimitive.long * 60_000).atZone(eat).toLocalDate() == day }
            .map { it["receipt"]!!.jsonPrimitive.content }
        pick("From date", day)
        pick("To date", day)
        // The count line uses the singular for one row, so the expected text is "1 payment" or "N
        // payments".
        compose.waitForText("${expected.size} payment${if (expected.size == 1) "" else "s"}")
        expected.forEach { compose.onNodeWithText("M-PESA $it").assertExists() }
    }

    @Test
    fun scrollingToTheEndLoadsEveryPageOnce(): Unit = launchApp().use {
        openPayments()
        // The stand-in's cursor is inclusive, so pages overlap by a row: 33 rows come for 30 payments.
        scrollUntil("M-PESA SRB2VDBN72")
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        // After scrolling back to the top, the count must be 30, so overlapping rows are not
        // counted twice.
        compose.waitForText("30 payments")
    }

    @Test
    fun aNotificationsRefreshReloadsAndAFailedPageShowsItsError(): Unit = launchApp().use {
        openPayments()
        val gets = transactionGets()
        // Bumping this shared counter is the refresh signal; the list must send at least one more
        // transactions request in response.
        AppLinks.paymentsRefresh.value += 1
        compose.waitUntil(10_000) { transactionGets() > gets }

        // With sessions revoked, the next page request fails, and the error with its retry button
        // must show inside the list as it scrolls.
        Host.api.revokeSessions()
        scrollUntil("Please sign in again.")
        compose.onNodeWithText("Try again").assertExists()
    }
}
