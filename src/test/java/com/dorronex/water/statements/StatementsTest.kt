/*
 * Runs the whole app against the stub API and checks the statement screens end to end. Each test
 * first signs in, then reaches a statement through the Statements or Meters tab and exports it as
 * a download or a share. It then reads back the bytes the app produced, either from the stub
 * MediaStore or through the shared content URI. The `export` helper hides the two-step flow: first
 * the format button on the summary card, then the action in the export sheet.
 */
package com.dorronex.water.statements

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.dorronex.water.testing.Host
import com.dorronex.water.testing.launchApp
import com.dorronex.water.testing.signIn
import com.dorronex.water.testing.typeInto
import com.dorronex.water.testing.waitForText
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StatementsTest {
    /**
     * The rule starts with no activity because each test launches the app itself through
     * `launchApp`.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Requiring a selectable node picks the navigation tab rather than any other text that shares
     * its label.
     */
    private fun tab(label: String) = compose.onNode(hasText(label) and isSelectable()).performClick()

    /** Picks [format] ("PDF" or "Excel") on the summary card, then [action] in the export sheet. */
    private fun export(format: String, action: String) {
        // Scrolls the list until the format button is composed; without this, a button below the
        // fold cannot be found to click.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(format))
        compose.onNodeWithText(format).performClick()
        // The sheet's button reads like "Download PDF", so the test waits for that combined text
        // before clicking.
        compose.waitForText("$action $format", substring = true)
        compose.onNodeWithText("$action $format", substring = true).performClick()
    }

    private fun text(bytes: ByteArray) = String(bytes, charset("windows-1252"))

    @Test
    fun propertyStatementDownloadsAsPdfAndCsv(): Unit = launchApp().use {
        compose.signIn()
        tab("Statements")
        compose.waitForText("Select a property")
        compose.onNodeWithText("Select").performClick()
        compose.waitForText("Kilimani Court")
        compose.onNodeWithText("Kilimani Court").performClick()
        // Dates are taken in the same zone the stub uses for its calendar, so the expected period
        // matches the server's days.
        val today = LocalDate.now(ZoneId.of("Africa/Nairobi"))
        // The first day of the previous month. The picker below moves the start date back from its
        // default, the first of this month.
        val first = today.withDayOfMonth(1).minusMonths(1)
        compose.onNodeWithText("From ${today.withDayOfMonth(1)}").performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog counts months from zero, hence the minus one.
        picker.updateDate(first.year, first.monthValue - 1, 1)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        compose.onNodeWithText("Generate").performClick()
        compose.waitForText("$first to $today")
        // The period's total as the summary card shows it for the seeded payments.
        compose.onNodeWithText("KES 3,450.00").assertExists()

        export("PDF", "Download")
        // The property name's space becomes a hyphen, and the period is appended with "to" between
        // the two dates.
        val name = "dorronex-water-Kilimani-Court-$first-to-$today"
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Saved to Downloads: $name.pdf" }
        // The stub appends each insert, so the last entry is the file just saved.
        val pdf = Host.media.downloads.last()
        assertEquals("$name.pdf" to "application/pdf", pdf.name to pdf.mime)
        val day = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.US)
        val t = text(pdf.bytes)
        // The file must be a complete PDF: header first, end-of-file marker last, and an xref
        // table in between.
        assertTrue(t.startsWith("%PDF-") && t.endsWith("%%EOF\n") && "\nxref\n" in t)
        // The paid payout's M-PESA code, as the Payouts card shows it.
        listOf("(Kilimani Court)", "(Period: ${first.format(day)} \u2013 ${today.format(day)})", "(KES 3,450.00)", "(SLM2K9PQ1B)")
            .forEach { assertTrue(it, it in t) }

        export("Excel", "Download")
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Saved to Downloads: $name.csv" }
        val csv = Host.media.downloads.last()
        assertEquals("text/csv", csv.mime)
        // The CSV writes the held amount unformatted (3450.0), while the PDF shows "KES 3,450.00".
        listOf("Subject,Kilimani Court\n", "Period,$first to $today\n", "Held for payout,3450.0\n", ",SLM2K9PQ1B,254712345678,")
            .forEach { assertTrue(it, it in String(csv.bytes)) }
    }

    @Test
    fun meterStatementOpenedFromTheMeterIsShared(): Unit = launchApp().use {
        compose.signIn()
        tab("Meters")
        compose.waitForText("Kilimani Court")
        compose.onNodeWithText("Kilimani Court").performClick()
        compose.waitForText("Block A - Unit 1")
        compose.onNodeWithText("Block A - Unit 1").performClick()
        compose.waitForText("Open statement")
        compose.onNodeWithText("Open statement").performClick()
        compose.waitForText("Held for payout")
        compose.onNodeWithText("Block A - Unit 1").assertExists()

        export("PDF", "Share")
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Sharing starts a chooser activity that wraps the actual send intent.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The file is shared through the app's FileProvider authority, not as a file path.
        assertEquals("application/pdf" to "content://com.dorronex.water.fileprovider", send.type to "${uri.scheme}://${uri.authority}")
        val shared = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        // The shared bytes must equal the file written under the cache's reports folder.
        assertArrayEquals(File(app.cacheDir, "reports/${uri.lastPathSegment}").readBytes(), shared)
        assertTrue("(Meter 0317000043917 \u00b7 Block A - Unit 1)" in text(shared))
    }

    @Test
    fun aTypedMeterNumberIsCheckedAndEditingClearsTheError(): Unit = launchApp().use {
        compose.signIn()
        tab("Statements")
        compose.onNodeWithText("Meter").performClick()
        // A partial meter number that matches no meter on the account.
        compose.typeInto("Meter number", "0317")
        compose.onNodeWithText("Generate").performClick()
        compose.waitForText("No meter 0317 on your account.")
        // Typing appends to the existing text, so the field now holds the full number
        // 0317000043917.
        compose.typeInto("Meter number", "000043917")
        // Changing the field must clear the error before Generate is pressed again.
        compose.waitUntil { compose.onAllNodesWithText("No meter", substring = true).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Generate").performClick()
        // A valid number opens that meter's statement, which shows its label.
        compose.waitForText("Block A - Unit 1")
    }
}
