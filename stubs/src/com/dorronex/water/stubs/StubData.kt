// Stand-in for the water utility's API server (not the real server), used by tests and the start
// command: the seed file's model and its loading into in-memory state.
package com.dorronex.water.stubs

import com.dorronex.water.data.api.AndroidVersionInfo
import com.dorronex.water.data.api.Payout
import com.dorronex.water.data.api.TxnRow
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/** East Africa Time: the utility's calendar for "today", "this month" and statement days. */
internal val EAT: ZoneId = ZoneId.of("Africa/Nairobi")

/** Lenient on input; writes defaults so responses are explicit, but leaves nulls out. */
internal val stubJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    explicitNulls = false
}

/** Like [stubJson] but leaves defaults out: for either/or answers such as "code sent" or "done". */
internal val sparseJson = Json(stubJson) { encodeDefaults = false }

/** The EAT calendar day of an epoch-millisecond instant. */
internal fun eatDay(ts: Long): LocalDate = Instant.ofEpochMilli(ts).atZone(EAT).toLocalDate()

/** Epoch milliseconds of the start (00:00 EAT) of [day]. */
internal fun eatStart(day: LocalDate): Long = day.atStartOfDay(EAT).toInstant().toEpochMilli()

/** Rounds money to cents. */
internal fun round2(x: Double): Double = Math.round(x * 100) / 100.0

/** The whole seed file: published app version, tariff lines for the PDF and the accounts. */
@Serializable
internal class Seed(
    val version: AndroidVersionInfo = AndroidVersionInfo(),
    val tariff: List<String> = emptyList(),
    val accounts: List<Account> = emptyList(),
)

/**
 * A landlord account and everything it owns. Seed payments and payouts carry `minutesAgo`, which
 * [resolve] turns into timestamps against the clock at load time.
 */
@Serializable
internal class Account(
    val email: String,
    var password: String,
    val name: String,
    val phone: String = "",
    val twoFactor: Boolean = false,
    var mustChangePassword: Boolean = false,
    val createdDaysAgo: Long = 365,
    val properties: List<Property> = emptyList(),
    private val payments: List<SeedPayment> = emptyList(),
    private val payouts: List<JsonObject> = emptyList(),
) {
    @Transient var createdAt: Long = 0
    /** Payments as rows, newest first. */
    @Transient var txns: List<TxnRow> = emptyList()
    /** Payouts, newest first. */
    @Transient var payoutRows: List<Payout> = emptyList()

    val meters: List<Meter> get() = properties.flatMap { it.meters }

    fun propertyOf(m: Meter): Property = properties.first { m in it.meters }

    fun meterByNumber(number: String?): Meter? = meters.find { it.meterNumber == number }

    /**
     * Fixes timestamps against [now]. A payment marked `today` that would fall before today's
     * EAT midnight is moved in between midnight and now, so today's totals are never empty.
     * Timestamps are then made strictly decreasing so every cursor position is unambiguous.
     */
    fun resolve(now: Long) {
        createdAt = now - createdDaysAgo * 86_400_000
        val midnight = eatStart(eatDay(now))
        var last = Long.MAX_VALUE
        txns = payments.map { p ->
            val raw = now - p.minutesAgo * 60_000
            val ts = if (p.today && raw < midnight) midnight + (now - midnight) / (p.minutesAgo + 2) else raw
            val m = meterByNumber(p.meter)
            TxnRow(
                id = p.id, ts = ts, amount = p.amount, meter = p.meter,
                propertyName = m?.let { propertyOf(it).name }.orEmpty(),
                payer = p.payer, payerName = p.payerName, receipt = p.receipt, token = p.token, units = p.units,
            )
        }.sortedByDescending { it.ts }.map { r -> r.copy(ts = minOf(r.ts, last - 1)).also { last = it.ts } }
        payoutRows = payouts.map { o ->
            val p = stubJson.decodeFromJsonElement<Payout>(o)
            val prop = properties.find { it.id == p.propertyId }
            p.copy(
                ts = now - (o["minutesAgo"]?.jsonPrimitive?.long ?: 0) * 60_000,
                propertyName = p.propertyName.ifBlank { prop?.name.orEmpty() },
            )
        }.sortedByDescending { it.ts }
    }
}

/** A property; [payoutNumber] and its meters' settings change through the API. */
@Serializable
internal class Property(
    val id: String,
    val name: String,
    val location: String = "",
    val status: String = "active",
    val payoutMode: String = "instant",
    val payoutTime: String = "18:00",
    var payoutNumber: String = "",
    val pendingPayout: Double = 0.0,
    val meters: List<Meter> = emptyList(),
)

/** A prepaid meter; [infoUnits] is the meter's own register total (m³). */
@Serializable
internal class Meter(
    val id: String,
    val meterNumber: String,
    var label: String = "",
    var status: String = "active",
    var pricePerUnit: Double? = null,
    val commissionRate: Double = 0.09,
    val unitStepLitres: Double = 100.0,
    val infoUnits: Double = 0.0,
    val actionAlertPhones: List<String> = emptyList(),
)

/** One seeded payment; [meter] is the meter number. */
@Serializable
internal class SeedPayment(
    val id: String,
    val minutesAgo: Long,
    val today: Boolean = false,
    val meter: String,
    val amount: Double,
    val units: Double? = null,
    val payer: String = "",
    val payerName: String = "",
    val receipt: String? = null,
    val token: String? = null,
)

/** Reads [file] and resolves every account's times against [now]. */
internal fun loadSeed(file: File, now: Long = System.currentTimeMillis()): Seed =
    stubJson.decodeFromString<Seed>(file.readText()).also { s -> s.accounts.forEach { it.resolve(now) } }
