package com.dorronex.water.ui.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** KES money with thousands separators. */
fun money(n: Double): String = "KES " + String.format(Locale.US, "%,.2f", n)

/** Money with no decimals. */
fun money0(n: Double): String = "KES " + String.format(Locale.US, "%,.0f", n)

/** Cubic metres with 2 dp (e.g. 12.90 m³). */
fun cubicMetres(units: Double?): String? =
    units?.let { String.format(Locale.US, "%.2f m³", it) }


/** Smallest whole KES payment (fee of [feePercent] included) that buys at
 *  least [stepLitres] litres, counted in whole steps, at [pricePerUnit] KES/m³;
 *  null if the price or step is not positive or nothing up to 100 000 works. */
fun minPayment(pricePerUnit: Double, stepLitres: Double, feePercent: Double = 0.1): Long? {
    // Returns null at once, before the loop, so a zero price cannot divide by zero and a zero step
    // cannot loop forever.
    if (pricePerUnit <= 0 || stepLitres <= 0) return null
    for (a in 1L..100_000L) {
        // Fee is rounded to whole KES, half up: 15 KES at 0.1 gives a fee of 2 (1.5 rounded),
        // leaving 13.
        val f = Math.round(a * feePercent).toDouble()
        // Net KES / price gives m³; ×1000 gives litres; floor gives whole steps. The 1e-9 keeps an
        // exact step from flooring down. At 100 KES/m³ and a 20 L step, 2 KES buys exactly 20 L.
        val u = if (a - f > 0) kotlin.math.floor((a - f) / pricePerUnit * 1000.0 / stepLitres + 1e-9) * stepLitres else 0.0
        if (u >= stepLitres) return a
    }
    return null
}

// All date helpers show wall-clock time in EAT (Africa/Nairobi), never UTC.
private val EAT: TimeZone = TimeZone.getTimeZone("Africa/Nairobi")
/**
 * Builds a new formatter on every call, so no SimpleDateFormat instance is shared between threads.
 */
private fun sdf(pattern: String) = SimpleDateFormat(pattern, Locale.US).also { it.timeZone = EAT }

/** e.g. "12 Jul 2026, 14:05" */
fun fmtDateTime(ms: Long): String =
    if (ms <= 0) "" else sdf("dd MMM yyyy, HH:mm").format(Date(ms))

/** e.g. "12/07/2026" */
fun fmtDay(ms: Long): String = if (ms <= 0) "" else sdf("dd/MM/yyyy").format(Date(ms))

/** e.g. "12 Jul 2026" */
fun fmtDate(ms: Long): String = if (ms <= 0) "" else sdf("dd MMM yyyy").format(Date(ms))

/** e.g. "12 Jul" */
fun fmtDayMonth(ms: Long): String = if (ms <= 0) "" else sdf("dd MMM").format(Date(ms))

/** Format a `yyyy-MM-dd` range as e.g. "12 Jul 2026 – 20 Jul 2026". */
fun fmtRange(from: String, to: String): String {
    // Parses in EAT, so a date reads as EAT midnight and formats back as the same day.
    val parse = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = EAT }
    val out = sdf("dd MMM yyyy")
    fun fmt(s: String): String? = runCatching { parse.parse(s)?.let { out.format(it) } }.getOrNull()
    // A blank or unparseable date falls back to a phrase and never throws.
    val f = if (from.isBlank()) "the beginning" else fmt(from) ?: "the beginning"
    val t = if (to.isBlank()) "today" else fmt(to) ?: "today"
    return "$f – $t"
}

/** Greeting by hour in EAT — Morning / Afternoon / Evening. */
fun greeting(nowMs: Long = System.currentTimeMillis()): String {
    // If the hour cannot be read, noon is used, giving "Good afternoon".
    val h = sdf("HH").format(Date(nowMs)).toIntOrNull() ?: 12
    return when { h < 12 -> "Good morning"; h < 17 -> "Good afternoon"; else -> "Good evening" }
}
