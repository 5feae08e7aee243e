/*
 * Builds statement files straight from a fixed in-memory response, with no screens or network, and
 * checks their exact contents. The shared `statement` helper supplies the subject, the period and
 * two payouts, one paid and one failed. Only the payment list changes between tests. The CSV test
 * checks cell quoting and the totals row by row. The PDF test parses the output as text to check
 * its cross-reference table, its page breaks and its string escaping.
 */
package com.dorronex.water.statements

import androidx.test.core.app.ApplicationProvider
import com.dorronex.water.data.api.Payout
import com.dorronex.water.data.api.StatementResponse
import com.dorronex.water.data.api.StatementResponse.StatementPayment
import com.dorronex.water.data.api.StatementResponse.StatementSubject
import com.dorronex.water.ui.util.buildStatementCsv
import com.dorronex.water.ui.util.buildStatementPdf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatementExportTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    /**
     * The subject name holds an ampersand and spaces, so the file name check shows how they are
     * turned into a file name. The failed payout of 20 is there to be left out of the paid-out
     * total.
     */
    private fun statement(payments: List<StatementPayment>) = StatementResponse(
        from = "2026-07-01", to = "2026-07-31",
        subject = StatementSubject(name = "Block A & B", meterNumber = "0317000043917", label = "Unit 1"),
        payments = payments,
        payouts = listOf(
            Payout(type = "instant", status = "paid", amount = 80.0, transactionFee = 1.0, reference = "QX1"),
            Payout(type = "scheduled", status = "failed", amount = 20.0),
        ),
    )

    @Test
    fun csvQuotesCellsAndTotalsCountOnlyWhatTheyShould() {
        val file = buildStatementCsv(context, statement(listOf(
            StatementPayment(meter = "0317000043917", payerName = "East, Block", receipt = "5\" pipe", gross = 100.0, fee = 9.0, isMeter = true, units = 1.5),
            StatementPayment(payerName = "Walk-in", gross = 50.0),
        )))
        // "Block A & B" becomes "Block-A-B": the run of space, ampersand and space collapses into
        // a single hyphen.
        assertEquals("dorronex-water-Block-A-B-2026-07-01-to-2026-07-31.csv", file.name)
        val lines = file.readLines()
        // A cell with a comma is wrapped in quotes, and a quote inside it is doubled. Net is gross
        // minus fee: 100.0 − 9.0 gives 91.00.
        assertTrue(",0317000043917,,,\"East, Block\",\"5\"\" pipe\",100.0,9.0,91.00,1.5," in lines)
        // A payment that is not a meter payment leaves the net cell blank and shows 0.0 units.
        assertTrue(",,,,Walk-in,,50.0,0.0,,0.0," in lines)
        // Gross and fee add up both rows (150.00 and 9.00). Net and units come only from the meter
        // row (91.00 and 1.50).
        assertTrue("Total (2 payments),,,,,,150.00,9.00,91.00,1.50," in lines)
        // Only the paid payout of 80 counts; the failed one of 20 does not.
        assertTrue("Total paid out,,,,,,,,,,80.00" in lines)
        // Each data row above also splits into 11 fields, so the header and the rows line up.
        assertEquals(11, lines.first { it.startsWith("Date,Type") }.split(',').size)
    }

    @Test
    fun pdfOfALongStatementFillsPagesWithAValidCrossReference() {
        // Eighty rows push the table onto a second page. The long payer name, with its parentheses
        // and backslash, forces both cutting and escaping.
        val rows = (1..80).map { StatementPayment(meter = "0317000043917", payerName = "ACME (Ltd) \\ Water Users Association", gross = 10.0, isMeter = true, units = 1.0) }
        val bytes = buildStatementPdf(context, statement(rows)).readBytes()
        // Windows-1252 turns each byte into exactly one character, so string indexes here equal
        // the byte offsets that the xref table records.
        val t = String(bytes, charset("windows-1252"))
        // Every xref entry points at its object, and startxref at the table.
        val xref = t.substringAfterLast("startxref\n").substringBefore('\n').toInt()
        assertTrue(t.startsWith("xref\n", xref))
        // The three lines dropped are "xref", the subsection header and the free entry for object
        // 0, which leaves only the in-use entries ending in " n ".
        val entries = t.substring(xref).lines().drop(3).takeWhile { it.endsWith(" n ") }
        // The first ten digits of each entry are the byte offset where object i + 1 must begin.
        entries.forEachIndexed { i, e -> assertTrue(e, t.startsWith("${i + 1} 0 obj\n", e.take(10).toInt())) }
        // /Size also counts the free object 0, hence the +1.
        assertEquals("/Size ${entries.size + 1}", Regex("/Size \\d+").find(t)!!.value)
        // Two pages at least, the table header repeated on each, text escaped and in windows-1252.
        val pages = Regex("/Count (\\d+)").find(t)!!.groupValues[1].toInt()
        // The header text "Date" must appear at least once per page, plus at least one more time.
        assertTrue(pages >= 2 && Regex("\\(Date\\) Tj").findAll(t).count() >= pages + 1)
        assertTrue("(Meter 0317000043917 \u00b7 Unit 1)" in t && "(0.00 m\u00b3)" in t && "(800.00) Tj" in t)
        // A cell too wide for its column is cut and ends in "…"; ( ) \\ are escaped.
        assertTrue(Regex("""\(ACME \\\(Ltd\\\) \\\\ Water[^()\\]*\u2026\) Tj""").containsMatchIn(t))
    }
}
