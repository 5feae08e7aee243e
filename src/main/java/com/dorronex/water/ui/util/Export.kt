/*
 * Turns a StatementResponse into a CSV text file in the app cache. The file is then either handed
 * to the share sheet through a FileProvider URI or copied as bytes into the device Downloads
 * folder. Both entry points call buildStatementCsv first, so each share or download rewrites the
 * cache file from the statement passed in. csvCell and num format individual cells, while
 * saveToDownloads and shareFile work on any file or byte array. Results reach the user through
 * toasts, and saveToDownloads turns caught exceptions into false.
 * buildStatementPdf lays the same statement out as an A4 PDF in the same cache folder.
 */
package com.dorronex.water.ui.util

import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.dorronex.water.data.api.StatementResponse
import java.io.File

/** Quote a CSV cell when it contains a comma, a double quote or a newline. */
private fun csvCell(s: String?): String {
    // A null value becomes an empty string, so a missing field gives an empty cell.
    val v = s.orEmpty()
    // Inner quotes are doubled and the whole value is wrapped, so `5" pipe` is written as `"5""
    // pipe"` and `East, Block` as `"East, Block"`.
    return if ("," in v || "\"" in v || "\n" in v) "\"" + v.replace("\"", "\"\"") + "\"" else v
}

/**
 * Locale.US keeps a dot as the decimal separator, so a comma-decimal locale cannot split the cell;
 * 1234.5 becomes "1234.50".
 */
private fun num(d: Double) = "%.2f".format(java.util.Locale.US, d)

/** Build the statement export as a CSV file in the cache `reports` folder, and return it. */
fun buildStatementCsv(context: Context, s: StatementResponse): File {
    val sb = StringBuilder()
    sb.append("Dorronex Water statement").append('\n')
    sb.append("Subject,").append(csvCell(s.subject.name)).append('\n')
    sb.append("Statement,Water account statement").append('\n')
    s.account?.let { a ->
        sb.append("Customer,").append(csvCell(a.name)).append('\n')
        sb.append("Phone,").append(csvCell(a.phone)).append('\n')
        sb.append("Email,").append(csvCell(a.email)).append('\n')
        a.createdAt?.let { sb.append("Account created,").append(csvCell(fmtDate(it))).append('\n') }
    }
    // Both dates and the " to " between them land in the single cell after "Period,".
    sb.append("Period,").append(csvCell(s.from)).append(" to ").append(csvCell(s.to)).append('\n')
    sb.append('\n')

    sb.append("Summary").append('\n')
    // Summary values use their default string form rather than num, so they are not padded or
    // rounded to two places.
    sb.append("Gross collected,").append(s.summary.gross).append('\n')
    sb.append("Facilitation fee,").append(s.summary.facilitationFee).append('\n')
    sb.append("Transaction fees,").append(s.summary.transactionFees).append('\n')
    sb.append("Net earned,").append(s.summary.netEarned).append('\n')
    sb.append("Paid out,").append(s.summary.paidOut).append('\n')
    sb.append("Held for payout,").append(s.summary.held).append('\n')
    sb.append("Units (m3),").append(s.summary.units).append('\n')
    sb.append("Payments,").append(s.summary.txCount).append('\n')
    sb.append('\n')

    sb.append("Payments").append('\n')
    sb.append("Date,Meter,Property,From phone,From name,M-PESA code,Gross,Fee,Net,Units (m3),Token").append('\n')
    // Each payment row follows the header's eleven columns. Net is filled only for meter payments,
    // and missing units are written as 0.0.
    s.payments.forEach { p ->
        sb.append(listOf(
            csvCell(fmtDay(p.ts)), csvCell(p.meter), csvCell(p.propertyName), csvCell(p.payer),
            csvCell(p.payerName), csvCell(p.receipt), p.gross.toString(), p.fee.toString(),
            if (p.isMeter) num(p.gross - p.fee) else "", (p.units ?: 0.0).toString(), csvCell(p.token)
        ).joinToString(",")).append('\n')
    }
    // The count picks singular or plural, e.g. 1 gives "Total (1 payment)". The net total adds
    // only meter payments, so it matches the blank net cells above.
    val nTx = s.payments.size
    sb.append(listOf(
        csvCell("Total ($nTx payment${if (nTx == 1) "" else "s"})"), "", "", "", "", "",
        num(s.payments.sumOf { it.gross }), num(s.payments.sumOf { it.fee }),
        num(s.payments.sumOf { if (it.isMeter) it.gross - it.fee else 0.0 }),
        num(s.payments.sumOf { it.units ?: 0.0 }), ""
    ).joinToString(",")).append('\n')

    // The whole Payouts section, header and total included, is left out when there are no payouts.
    if (s.payouts.isNotEmpty()) {
        sb.append('\n')
        sb.append("Payouts").append('\n')
        sb.append("Date,Type,Property,Meter,Facilitation fee,Transaction fee,Status,M-PESA code,Receiver phone,Receiver name,Amount").append('\n')
        s.payouts.forEach { p ->
            sb.append(listOf(
                csvCell(fmtDay(p.ts)), csvCell(payoutTypeLabel(p.type)), csvCell(p.propertyName),
                csvCell(p.meter), (p.facilitationFee ?: 0.0).toString(),
                (p.transactionFee ?: 0.0).toString(), csvCell(payoutStatusLabel(p)),
                csvCell(p.reference), csvCell(payoutReceiver(p)), csvCell(payoutReceiverName(p)), p.amount.toString()
            ).joinToString(",")).append('\n')
        }
        // Only payouts with isPaidOut count towards the total in the Amount column, so other
        // listed payouts are excluded from it.
        sb.append(listOf(
            "Total paid out", "", "", "", "", "", "", "", "", "", num(s.payouts.filter { isPaidOut(it) }.sumOf { it.amount })
        ).joinToString(",")).append('\n')
    }

    // A null or blank subject name falls back to "statement".
    val who = s.subject.name.takeIf { it.isNotBlank() } ?: "statement"
    val safe = who.replace(Regex("[^A-Za-z0-9]+"), "-")
    // Runs of dashes collapse to one. For example, "Block A & B" becomes "Block-A-B", and any dash
    // doubled where it meets the next part is merged.
    val filename = "dorronex-water-$safe-${s.from}-to-${s.to}.csv".replace(Regex("-+"), "-")
    // mkdirs does nothing when the folder exists, and writing a file with the same name overwrites
    // the earlier one.
    val dir = File(context.cacheDir, "reports").apply { mkdirs() }
    val file = File(dir, filename)
    file.writeText(sb.toString())
    return file
}

/** Hand the CSV file to the Android share sheet. */
fun shareStatementCsv(context: Context, s: StatementResponse) {
    val file = buildStatementCsv(context, s)
    shareFile(context, file, "text/csv", "Share statement")
}

/**
 * Save the statement CSV to the device **Downloads** folder and report the result in a toast.
 */
fun downloadStatementCsv(context: Context, s: StatementResponse) {
    val file = buildStatementCsv(context, s)
    downloadStatementFile(context, file, "text/csv")
}

/** A text style of the statement PDF: a standard font (Helvetica or Helvetica-Bold) at a size, black or grey. */
private class PdfStyle(val size: Float, val bold: Boolean = false, val grey: Boolean = false) {
    /** Width of [t] in points, from the fonts' standard metrics (1/1000 em per character). */
    fun width(t: String): Float = t.sumOf { c ->
        when (c) {
            in ' '..'~' -> (if (bold) BOLD_W else REGULAR_W)[c - ' ']
            '…', '—' -> 1000
            '·' -> 278
            '³' -> 333
            else -> 556
        }
    } * size / 1000f

    private companion object {
        // Widths of the printable ASCII characters ' '..'~' in Helvetica and Helvetica-Bold.
        val REGULAR_W = ("278 278 355 556 556 889 667 191 333 333 389 584 278 333 278 278 556 556 556 556 556 556 556 556 " +
            "556 556 278 278 584 584 584 556 1015 667 667 722 722 667 611 778 722 278 500 667 556 833 722 778 667 778 722 667 " +
            "611 722 667 944 667 667 611 278 278 278 469 556 333 556 556 500 556 556 278 556 556 222 222 500 222 833 556 556 " +
            "556 556 333 500 278 556 500 722 500 500 500 334 260 334 584").split(' ').map { it.toInt() }
        val BOLD_W = ("278 333 474 556 556 889 722 238 333 333 389 584 278 333 278 278 556 556 556 556 556 556 556 556 " +
            "556 556 333 333 584 584 584 611 975 722 722 722 722 667 611 778 722 278 556 722 611 833 722 778 667 778 722 667 " +
            "611 722 667 944 667 667 611 333 278 333 584 556 333 556 611 556 611 556 333 611 611 278 278 556 278 889 611 611 " +
            "611 611 389 556 333 611 556 778 556 556 500 389 280 389 584").split(' ').map { it.toInt() }
    }
}

/**
 * Writes text lines and table rows top to bottom on A4 pages, starting a new page when one fills,
 * as a plain PDF 1.4: uncompressed text in the standard fonts with WinAnsiEncoding (windows-1252),
 * so "–", "·" and "³" print and the file needs no native PDF support.
 */
private class PdfPages {
    /** Each page's content stream. */
    private val pages = mutableListOf(StringBuilder())
    private var y = MARGIN

    /** The header row of the table being written (null outside tables), repeated on each new page. */
    var header: List<String>? = null
    private var widths: List<Int> = emptyList()

    /** Moves down by [h], first starting a new page when the line would cross the bottom margin. */
    private fun advance(h: Float) {
        if (y + h > PAGE_H - MARGIN) {
            pages += StringBuilder()
            y = MARGIN
            header?.let { cells(it, BOLD) }
        }
        y += h
    }

    /** Draws [t] with its baseline at the current line, [x] points from the left edge. */
    private fun draw(t: String, x: Float, p: PdfStyle) {
        val esc = t.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
        pages.last().append("BT /F${if (p.bold) 2 else 1} ${num(p.size.toDouble())} Tf ${if (p.grey) "0.5" else "0"} g ")
            .append("${num(x.toDouble())} ${num((PAGE_H - y).toDouble())} Td ($esc) Tj ET\n")
    }

    fun text(t: String, p: PdfStyle = BODY, x: Float = MARGIN) {
        advance(p.size + 5f)
        draw(t, x, p)
    }

    /** A label and its value on one line, the value in a second column. */
    fun pair(label: String, value: String) {
        text(label)
        draw(value, MARGIN + 170f, BODY)
    }

    fun gap() = advance(8f)

    /** Starts a table with these column [widths] and its [header] row, repeated on each new page. */
    fun table(widths: List<Int>, header: List<String>) {
        this.widths = widths
        this.header = header
        cells(header, BOLD)
    }

    /** One table row in the current [widths]; a cell too long for its column ends in "…". */
    fun cells(values: List<String>, p: PdfStyle = SMALL) {
        advance(p.size + 5f)
        var x = MARGIN
        values.forEachIndexed { i, v ->
            val w = widths[i] - 4f
            var n = v.length
            if (p.width(v) > w) while (n > 0 && p.width(v.take(n) + "…") > w) n--
            draw(if (n == v.length) v else v.take(n) + "…", x, p)
            x += widths[i]
        }
    }

    /** Writes the catalog, the page tree, the two fonts, each page with its stream, then the xref table and trailer. */
    fun writeTo(file: File) {
        val cp = charset("windows-1252")
        val kids = pages.indices.joinToString(" ") { "${5 + 2 * it} 0 R" }
        val objects = mutableListOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [$kids] /Count ${pages.size} >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>",
        ).map { it.toByteArray(cp) }.toMutableList()
        pages.forEachIndexed { i, page ->
            val data = page.toString().toByteArray(cp)
            objects += ("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $PAGE_W $PAGE_H] " +
                "/Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents ${6 + 2 * i} 0 R >>").toByteArray(cp)
            objects += "<< /Length ${data.size} >>\nstream\n".toByteArray(cp) + data + "\nendstream".toByteArray(cp)
        }
        val out = java.io.ByteArrayOutputStream()
        fun put(s: String) = out.write(s.toByteArray(cp))
        put("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, body ->
            out.size().also { put("${i + 1} 0 obj\n"); out.write(body); put("\nendobj\n") }
        }
        val xref = out.size()
        put("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { put("%010d 00000 n \n".format(java.util.Locale.US, it)) }
        put("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        file.writeBytes(out.toByteArray())
    }

    companion object {
        // A4 in points; the 40 pt margins leave 515 pt for the table columns.
        const val PAGE_W = 595
        const val PAGE_H = 842
        const val MARGIN = 40f
        val BODY = PdfStyle(10f)
        val SMALL = PdfStyle(8f)
        val BOLD = PdfStyle(8f, bold = true)
        val HEAD = PdfStyle(12f, bold = true)
        val TITLE = PdfStyle(18f, bold = true)
        val MUTED = PdfStyle(8f, grey = true)
    }
}

/**
 * Build the statement as an A4 PDF in the cache `reports` folder, and return it: title, subject,
 * period, summary, the payments table and the payouts table (continued on new pages), and the
 * time it was generated.
 */
fun buildStatementPdf(context: Context, s: StatementResponse): File {
    val pdf = PdfPages()
    val sub = s.subject
    pdf.text("Dorronex Water statement", PdfPages.TITLE)
    pdf.text(sub.name.ifBlank { "Statement" }, PdfPages.HEAD)
    // Only the subject fields the statement carries are printed, each on its own line.
    listOfNotNull(
        sub.meterNumber?.takeIf { it.isNotBlank() }?.let { n -> "Meter $n" + (sub.label?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: "") },
        sub.propertyName?.takeIf { it.isNotBlank() }?.let { "Property: $it" },
        sub.location?.takeIf { it.isNotBlank() }?.let { "Location: $it" },
        listOfNotNull(sub.owner, sub.ownerPhone, sub.ownerEmail).filter { it.isNotBlank() }.takeIf { it.isNotEmpty() }
            ?.let { "Owner: " + it.joinToString(" · ") },
        s.account?.let { a -> "Customer: " + listOf(a.name, a.phone, a.email).filter { it.isNotBlank() }.joinToString(" · ") },
    ).forEach { pdf.text(it) }
    pdf.text("Period: " + fmtRange(s.from, s.to))
    pdf.gap()

    pdf.text("Summary", PdfPages.HEAD)
    pdf.pair("Gross collected", money(s.summary.gross))
    pdf.pair("Facilitation fee", money(s.summary.facilitationFee))
    pdf.pair("Net earned", money(s.summary.netEarned))
    pdf.pair("Transaction fees", money(s.summary.transactionFees))
    pdf.pair("Paid out", money(s.summary.paidOut))
    pdf.pair("Debt applied", money(s.summary.debtApplied))
    pdf.pair("Held for payout", money(s.summary.held))
    pdf.pair("Payments", s.summary.txCount.toString())
    pdf.pair("Units", cubicMetres(s.summary.units).orEmpty())
    pdf.gap()

    pdf.text("Payments", PdfPages.HEAD)
    pdf.table(listOf(55, 75, 115, 70, 55, 45, 55, 45), listOf("Date", "Meter", "From", "M-PESA code", "Gross", "Fee", "Net", "Units (m3)"))
    s.payments.forEach { p ->
        pdf.cells(listOf(
            fmtDay(p.ts), p.meter.orEmpty(), "${p.payerName} ${p.payer}".trim(), p.receipt.orEmpty(), num(p.gross), num(p.fee),
            if (p.isMeter) num(p.gross - p.fee) else "", p.units?.let { num(it) }.orEmpty(),
        ))
    }
    val nTx = s.payments.size
    pdf.cells(listOf(
        "Total ($nTx payment${if (nTx == 1) "" else "s"})", "", "", "", num(s.payments.sumOf { it.gross }), num(s.payments.sumOf { it.fee }),
        num(s.payments.sumOf { if (it.isMeter) it.gross - it.fee else 0.0 }), num(s.payments.sumOf { it.units ?: 0.0 }),
    ), PdfPages.BOLD)
    pdf.header = null

    // As in the CSV, the payouts section is left out when there are no payouts.
    if (s.payouts.isNotEmpty()) {
        pdf.gap()
        pdf.text("Payouts", PdfPages.HEAD)
        pdf.table(listOf(55, 65, 70, 55, 60, 75, 80, 55), listOf("Date", "Type", "Meter", "Fees", "Status", "M-PESA code", "Receiver", "Amount"))
        s.payouts.forEach { p ->
            pdf.cells(listOf(
                fmtDay(p.ts), payoutTypeLabel(p.type), p.meter.orEmpty(), num((p.facilitationFee ?: 0.0) + (p.transactionFee ?: 0.0)),
                payoutStatusLabel(p), p.reference.orEmpty(), "${payoutReceiverName(p)} ${payoutReceiver(p)}".trim(), num(p.amount),
            ))
        }
        pdf.cells(listOf("Total paid out", "", "", "", "", "", "", num(s.payouts.filter { isPaidOut(it) }.sumOf { it.amount })), PdfPages.BOLD)
        pdf.header = null
    }
    pdf.gap()
    pdf.text("Generated ${fmtDateTime(s.generatedAt.takeIf { it > 0 } ?: System.currentTimeMillis())} EAT", PdfPages.MUTED)

    // Named like the CSV, so a statement's two exports differ only in the extension.
    val who = s.subject.name.takeIf { it.isNotBlank() } ?: "statement"
    val filename = "dorronex-water-${who.replace(Regex("[^A-Za-z0-9]+"), "-")}-${s.from}-to-${s.to}.pdf".replace(Regex("-+"), "-")
    val file = File(File(context.cacheDir, "reports").apply { mkdirs() }, filename)
    pdf.writeTo(file)
    return file
}

/** Save a built statement export to the device **Downloads** folder and report the result in a toast. */
fun downloadStatementFile(context: Context, file: File, mime: String) {
    // The bytes are read back from the cache copy, which stays in place after saving.
    val ok = saveToDownloads(context, file.name, mime, file.readBytes())
    Toast.makeText(
        context,
        if (ok) "Saved to Downloads: ${file.name}" else "Could not save the file.",
        Toast.LENGTH_LONG,
    ).show()
}

/**
 * Save arbitrary [bytes] as [name] to the device's Downloads folder
 * (MediaStore on Q and later, direct file access before).
 * Returns true on success.
 */
fun saveToDownloads(
    context: Context,
    name: String,
    mime: String,
    bytes: ByteArray,
): Boolean = try {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
        val values = android.content.ContentValues().apply {
            put(android.provider.MediaStore.Downloads.DISPLAY_NAME, name)
            put(android.provider.MediaStore.Downloads.MIME_TYPE, mime)
            // IS_PENDING set to 1 keeps the new entry hidden from other apps until its bytes are
            // written and the flag is cleared below.
            put(android.provider.MediaStore.Downloads.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(
            android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values,
        ) ?: error("insert failed")
        resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: error("no output stream")
        values.clear()
        values.put(android.provider.MediaStore.Downloads.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
        true
    } else {
        // Pre-Q: write to the public Downloads folder, falling back to the app's own Downloads folder.
        runCatching {
            val dir = android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DOWNLOADS,
            )
            dir.mkdirs()
            val file = File(dir, name)
            file.writeBytes(bytes)
        }.isSuccess || runCatching {
            val dir = context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS)
                ?: error("no storage")
            File(dir, name).writeBytes(bytes)
        }.isSuccess
    }
} catch (e: Exception) {
    false
}

/** Share a generated file via the Android share sheet. */
fun shareFile(context: Context, file: File, mime: String, title: String) {
    // The authority must match a FileProvider declared as "<packageName>.fileprovider", otherwise
    // getUriForFile throws.
    val uri = androidx.core.content.FileProvider.getUriForFile(
        context, "${context.packageName}.fileprovider", file,
    )
    val send = Intent(Intent.ACTION_SEND).apply {
        type = mime
        putExtra(Intent.EXTRA_STREAM, uri)
        // The share subject is the file name without extension and with spaces for dashes, e.g.
        // "dorronex water statement ...".
        putExtra(Intent.EXTRA_SUBJECT, file.nameWithoutExtension.replace('-', ' '))
        // Setting clipData together with the read-grant flag lets the receiving app open the
        // content URI.
        clipData = android.content.ClipData.newRawUri(file.name, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    runCatching {
        // NEW_TASK allows starting from a non-Activity context. If startActivity throws, the toast
        // below is shown instead.
        context.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.onFailure { Toast.makeText(context, "No app available to share this file.", Toast.LENGTH_LONG).show() }
}
