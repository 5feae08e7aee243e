// Stand-in for the water utility's API server (not the real server), used by tests and the start
// command: statement pickers, statements computed from the data, and the tariff PDF.
package com.dorronex.water.stubs

import com.dorronex.water.data.api.IdName
import com.dorronex.water.data.api.Payout
import com.dorronex.water.data.api.StatementPickersResponse
import com.dorronex.water.data.api.StatementResponse
import java.io.ByteArrayOutputStream
import java.time.LocalDate

/** An instant or scheduled payout that did not fail: money that reached the landlord. */
internal fun isPaidOut(p: Payout): Boolean =
    (p.type == "instant" || p.type == "scheduled") && p.status !in setOf("error", "failed")

/** What the statement screen can pick: every property (with its status) and every meter. */
internal fun pickers(a: Account) = StatementPickersResponse(
    restricted = false,
    properties = a.properties.map { IdName(it.id, it.name, it.location, it.status) },
    meters = a.meters.map {
        val p = a.propertyOf(it)
        StatementPickersResponse.StatementMeterPick(it.id, it.meterNumber, it.label, p.id, p.name)
    },
    generatedAt = System.currentTimeMillis(),
)

private fun day(q: Map<String, String>, key: String): LocalDate =
    runCatching { LocalDate.parse(q[key].orEmpty().trim()) }.getOrNull()
        ?: throw ApiError(400, "Choose a valid '$key' date (yyyy-MM-dd).")

/**
 * A statement for `scope` "property" (`id` = property id) or "meter" (`id` = meter number or
 * meter id) over the EAT days `from`..`to`, both inclusive. Payments and payouts come oldest
 * first. A meter's statement holds its property's payouts made for that meter or for no meter
 * in particular (`meter` null), since scheduled payouts are per property.
 */
internal fun statement(a: Account, q: Map<String, String>): StatementResponse {
    val scope = q["scope"]?.trim().orEmpty()
    val id = q["id"]?.trim().orEmpty()
    if (scope !in setOf("property", "meter")) throw ApiError(400, "Scope must be 'property' or 'meter'.")
    if (id.isEmpty()) throw ApiError(400, "Choose a property or enter a meter number.")
    val from = day(q, "from")
    val to = day(q, "to")
    if (from > to) throw ApiError(400, "The start date is after the end date.")
    val start = eatStart(from)
    val end = eatStart(to.plusDays(1))

    val meter = if (scope == "meter") {
        a.meters.find { it.meterNumber == id || it.id == id } ?: throw ApiError(404, "No meter $id on your account.")
    } else {
        null
    }
    val prop = meter?.let { a.propertyOf(it) }
        ?: a.properties.find { it.id == id } ?: throw ApiError(404, "Property not found.")
    val meters = meter?.let { listOf(it) } ?: prop.meters
    val payments = a.txns.filter { t -> t.ts in start until end && meters.any { it.meterNumber == t.meter } }
        .reversed()
        .map { t ->
            val rate = meters.first { it.meterNumber == t.meter }.commissionRate
            StatementResponse.StatementPayment(
                t.ts, t.meter, t.propertyName, t.payer, t.payerName, t.amount, round2(t.amount * rate), rate, true,
                t.receipt, t.token, t.units,
            )
        }
    val payouts = a.payoutRows.filter { p ->
        p.propertyId == prop.id && p.ts in start until end && (meter == null || p.meter == null || p.meter == meter.meterNumber)
    }.reversed()

    val gross = round2(payments.sumOf { it.gross })
    val fee = round2(payments.sumOf { it.fee })
    return StatementResponse(
        restricted = false,
        scope = scope,
        from = from.toString(),
        to = to.toString(),
        subject = StatementResponse.StatementSubject(
            kind = scope,
            name = meter?.let { it.label.ifBlank { "Meter ${it.meterNumber}" } } ?: prop.name,
            owner = a.name,
            ownerPhone = prop.payoutNumber.ifBlank { a.phone },
            ownerEmail = a.email,
            location = prop.location,
            pendingPayout = prop.pendingPayout,
            payoutMode = prop.payoutMode,
            meterNumber = meter?.meterNumber,
            label = meter?.label,
            propertyName = meter?.let { prop.name },
        ),
        meterCount = meters.size,
        summary = StatementResponse.StatementSummary(
            gross = gross,
            facilitationFee = fee,
            netEarned = round2(gross - fee),
            transactionFees = round2(payouts.sumOf { it.transactionFee ?: 0.0 }),
            paidOut = round2(payouts.filter { isPaidOut(it) }.sumOf { it.amount }),
            debtApplied = round2(payouts.filter { it.type == "debt" }.sumOf { it.amount }),
            held = prop.pendingPayout,
            txCount = payments.size,
            units = round2(payments.sumOf { it.units ?: 0.0 }),
            dorronexEarnings = fee,
        ),
        payments = payments,
        payouts = payouts,
        generatedAt = System.currentTimeMillis(),
        account = StatementResponse.StatementAccount(a.name, a.phone, a.email, a.createdAt),
    )
}

/**
 * A one-page PDF 1.4 listing [lines] in Helvetica (the first line larger, as the title), with a
 * correct cross-reference table. Characters outside Latin-1 become '?'.
 */
internal fun tariffPdf(lines: List<String>): ByteArray {
    fun esc(s: String) = s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
    val text = buildString {
        append("BT\n/F1 16 Tf\n20 TL\n56 780 Td\n")
        lines.forEachIndexed { i, line ->
            if (i == 1) append("/F1 11 Tf\n16 TL\nT*\n")
            append("(").append(esc(line)).append(") Tj\nT*\n")
        }
        append("ET\n")
    }
    val stream = text.toByteArray(Charsets.ISO_8859_1)
    val objects = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
        "<< /Length ${stream.size} >>\nstream\n$text" + "endstream",
    )
    val out = ByteArrayOutputStream()
    fun put(s: String) = out.write(s.toByteArray(Charsets.ISO_8859_1))
    put("%PDF-1.4\n")
    val offsets = objects.mapIndexed { i, body -> out.size().also { put("${i + 1} 0 obj\n$body\nendobj\n") } }
    val xref = out.size()
    put("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { put("%010d 00000 n \n".format(it)) }
    put("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return out.toByteArray()
}
