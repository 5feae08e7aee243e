// Stand-in for the water utility's API server (not the real server), used by tests and the start
// command: routing, sessions, emailed codes and the account's data routes.
package com.dorronex.water.stubs

import com.dorronex.water.data.api.BulkPriceRequest
import com.dorronex.water.data.api.BulkPriceResponse
import com.dorronex.water.data.api.ChangePasswordRequest
import com.dorronex.water.data.api.DashboardResponse
import com.dorronex.water.data.api.EventDto
import com.dorronex.water.data.api.EventsRequest
import com.dorronex.water.data.api.ForgotPasswordRequest
import com.dorronex.water.data.api.LabelPatchResponse
import com.dorronex.water.data.api.MeResponse
import com.dorronex.water.data.api.MeterDetailResponse
import com.dorronex.water.data.api.OkResponse
import com.dorronex.water.data.api.PayoutNumberRequest
import com.dorronex.water.data.api.PayoutNumberResponse
import com.dorronex.water.data.api.PayoutsResponse
import com.dorronex.water.data.api.PricePatchResponse
import com.dorronex.water.data.api.ProfileResponse
import com.dorronex.water.data.api.PropertiesResponse
import com.dorronex.water.data.api.PropertyDetailResponse
import com.dorronex.water.data.api.PropertyListItem
import com.dorronex.water.data.api.PushTokenRequest
import com.dorronex.water.data.api.ResetPasswordRequest
import com.dorronex.water.data.api.SigninRequest
import com.dorronex.water.data.api.SigninResponse
import com.dorronex.water.data.api.ToggleRequest
import com.dorronex.water.data.api.ToggleResponse
import com.dorronex.water.data.api.TransactionsPage
import com.dorronex.water.data.api.TransactionsResponse
import com.dorronex.water.data.api.Verify2faRequest
import com.dorronex.water.data.api.Verify2faResponse
import com.dorronex.water.data.api.VersionResponse
import java.security.SecureRandom
import java.time.YearMonth
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

private const val SESSION = "water_session"
private const val PENDING = "water_2fa"
private const val CODE_TTL_MS = 10 * 60_000L
private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

/** A code "emailed" for [purpose]; [subject] is what it unlocks (a pending sign-in, a meter...). */
private class Code(val email: String, val purpose: String, val subject: String, val value: String, val expiresAt: Long)

/**
 * All mutable server state, built from one [Seed]. Callers hold the server's lock around every
 * call; [emit] writes a log line.
 */
internal class StubState(val seed: Seed, private val emit: (String) -> Unit) {
    /** The app version that GET version publishes. */
    var version = seed.version
    /** Session token to account email. */
    val sessions = mutableMapOf<String, String>()
    /** Two-factor pending token to account email. */
    val pending = mutableMapOf<String, String>()
    /** Account email to the last code sent to it. */
    val lastCodes = mutableMapOf<String, String>()
    /** Push token to account email. */
    val pushTokens = mutableMapOf<String, String>()
    val events = mutableListOf<EventDto>()
    private val codes = mutableListOf<Code>()
    private val random = SecureRandom()

    /** Routes one request; throws [ApiError] for every failure. */
    fun handle(req: Req): Reply {
        if (req.path == "/dl/water-charges.pdf") {
            req.allow("GET")
            return Reply(200, tariffPdf(seed.tariff), "application/pdf")
        }
        if (!req.path.startsWith("/api/")) throw ApiError(404, "Not found.")
        val parts = req.path.removePrefix("/api/").trim('/').split('/')
        val id = parts.getOrNull(1).orEmpty()
        val route = if (parts[0] in setOf("properties", "meters") && parts.size > 1) {
            (listOf(parts[0], "{id}") + parts.drop(2)).joinToString("/")
        } else {
            parts.joinToString("/")
        }
        return when (route) {
            "auth/signin" -> req.allow("POST").let { signin(req.parse()) }
            "auth/verify-2fa" -> req.allow("POST").let { verify2fa(req, req.parse()) }
            "auth/resend-2fa" -> req.allow("POST").let { resend2fa(req) }
            "auth/forgot-password" -> req.allow("POST").let { forgot(req.parse()) }
            "auth/reset-password" -> req.allow("POST").let { resetPassword(req.parse()) }
            "auth/change-password" -> req.allow("POST").let { changePassword(req.account(), req.parse()) }
            "auth/me" -> req.allow("GET").let { req.account().let { reply(MeResponse(it.email, it.name)) } }
            "auth/signout" -> req.allow("POST").let { signout(req) }
            "dashboard" -> req.allow("GET").let { reply(dashboard(req.account())) }
            "properties" -> req.allow("GET").let { reply(properties(req.account())) }
            "properties/{id}" -> req.allow("GET").let { reply(propertyDetail(req.account().property(id))) }
            "properties/{id}/bulk-price" -> req.allow("POST").let { bulkPrice(req.account().property(id), req.parse()) }
            "properties/{id}/payout-number" -> req.allow("POST").let { payoutNumber(req.account(), id, req.parse()) }
            "meters/{id}" -> req.allow("GET", "PATCH").let {
                val a = req.account()
                if (req.method == "GET") reply(meterDetail(a, a.meter(id))) else patchMeter(a.meter(id), req.parse())
            }
            "meters/{id}/toggle" -> req.allow("POST").let { toggle(req.account(), id, req.parse()) }
            "transactions" -> req.allow("GET").let { transactions(req.account(), req.query) }
            "payouts" -> req.allow("GET").let { reply(payouts(req.account())) }
            "statements" -> req.allow("GET").let {
                val a = req.account()
                if (req.query.isEmpty()) reply(pickers(a)) else reply(statement(a, req.query))
            }
            "profile" -> req.allow("GET").let { reply(profile(req.account())) }
            "push/register" -> req.allow("POST", "DELETE").let { push(req, req.parse()) }
            "events" -> req.allow("POST").let {
                events += req.parse<EventsRequest>().events
                Reply(200, "{}".toByteArray())
            }
            "version" -> req.allow("GET").let { reply(VersionResponse(version)) }
            else -> throw ApiError(404, "Not found.")
        }
    }

    // ── Plumbing ──

    private inline fun <reified T> reply(body: T, cookies: List<String> = emptyList(), json: Json = stubJson) =
        Reply(200, json.encodeToString(body).toByteArray(), cookies = cookies)

    private fun Req.allow(vararg methods: String) {
        if (method !in methods) throw ApiError(405, "Method not allowed.")
    }

    private inline fun <reified T> Req.parse(): T = try {
        stubJson.decodeFromString<T>(body.ifBlank { "{}" })
    } catch (e: IllegalArgumentException) {
        throw ApiError(400, "Invalid request body.")
    }

    private fun Req.account(): Account =
        sessions[cookies[SESSION]]?.let { account(it) } ?: throw ApiError(401, "Please sign in again.")

    private fun account(email: String): Account? = seed.accounts.find { it.email.equals(email.trim(), ignoreCase = true) }

    private fun Account.property(id: String) = properties.find { it.id == id } ?: throw ApiError(404, "Property not found.")

    private fun Account.meter(id: String) = meters.find { it.id == id } ?: throw ApiError(404, "Meter not found.")

    private fun token(): String = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun cookie(name: String, value: String, maxAge: Int) = "$name=$value; Path=/; HttpOnly; Max-Age=$maxAge"

    private fun newSession(a: Account): String = token().also { sessions[it] = a.email }.let { cookie(SESSION, it, 2_592_000) }

    /** "Emails" a fresh six-digit code, replacing any earlier code for the same purpose and subject. */
    private fun sendCode(email: String, purpose: String, subject: String) {
        val value = "%06d".format(random.nextInt(1_000_000))
        codes.removeAll { it.purpose == purpose && it.subject == subject }
        codes += Code(email, purpose, subject, value, System.currentTimeMillis() + CODE_TTL_MS)
        lastCodes[email.lowercase()] = value
        emit("email to $email: $purpose code $value")
    }

    /** Consumes a live code matching [value] (and [subject], when given), or fails with 400. */
    private fun takeCode(purpose: String, subject: String?, value: String?): Code {
        val now = System.currentTimeMillis()
        val c = codes.find {
            it.purpose == purpose && (subject == null || it.subject == subject) && it.value == value?.trim() && it.expiresAt > now
        } ?: throw ApiError(400, "That code is incorrect or has expired.")
        codes.remove(c)
        return c
    }

    // ── Auth ──

    private fun signin(r: SigninRequest): Reply {
        if (!r.agree) throw ApiError(400, "Please accept the Terms and Conditions to continue.")
        val a = account(r.email)?.takeIf { it.password == r.password }
            ?: throw ApiError(401, "Incorrect email or password.")
        if (a.twoFactor) {
            val t = token()
            pending[t] = a.email
            sendCode(a.email, "sign-in", t)
            return reply(SigninResponse(twoFactor = true), listOf(cookie(PENDING, t, 600)))
        }
        return reply(SigninResponse(false, a.mustChangePassword), listOf(newSession(a)))
    }

    private fun pendingAccount(req: Req): Pair<String, Account> {
        val t = req.cookies[PENDING].orEmpty()
        val a = pending[t]?.let { account(it) } ?: throw ApiError(401, "Your sign-in has expired. Please sign in again.")
        return t to a
    }

    private fun verify2fa(req: Req, r: Verify2faRequest): Reply {
        val (t, a) = pendingAccount(req)
        takeCode("sign-in", t, r.code)
        pending.remove(t)
        return reply(Verify2faResponse(true, a.mustChangePassword), listOf(newSession(a), cookie(PENDING, "", 0)))
    }

    private fun resend2fa(req: Req): Reply {
        val (t, a) = pendingAccount(req)
        sendCode(a.email, "sign-in", t)
        return reply(OkResponse(true))
    }

    private fun forgot(r: ForgotPasswordRequest): Reply {
        val email = r.email.trim()
        if (!EMAIL.matches(email)) throw ApiError(400, "Please enter a valid email address.")
        account(email)?.let { sendCode(it.email, "password-reset", it.email) }
        return reply(OkResponse(true))
    }

    private fun checkNew(password: String) {
        if (password.length < 8) throw ApiError(400, "Password must be at least 8 characters.")
    }

    private fun resetPassword(r: ResetPasswordRequest): Reply {
        checkNew(r.password)
        val a = account(takeCode("password-reset", null, r.code).email) ?: throw ApiError(400, "Unknown account.")
        a.password = r.password
        a.mustChangePassword = false
        return reply(OkResponse(true))
    }

    private fun changePassword(a: Account, r: ChangePasswordRequest): Reply {
        if (r.currentPassword != a.password) throw ApiError(400, "Current password is incorrect.")
        checkNew(r.newPassword)
        a.password = r.newPassword
        a.mustChangePassword = false
        return reply(OkResponse(true))
    }

    private fun signout(req: Req): Reply {
        req.account()
        sessions.remove(req.cookies[SESSION])
        return reply(OkResponse(true), listOf(cookie(SESSION, "", 0)))
    }

    // ── Account data ──

    private fun dashboard(a: Account): DashboardResponse {
        val now = System.currentTimeMillis()
        val today = eatDay(now)
        val todays = a.txns.filter { eatDay(it.ts) == today }
        return DashboardResponse(
            name = a.name,
            counts = DashboardResponse.Counts(a.properties.size, a.meters.size),
            totals = DashboardResponse.Totals(
                total = round2(a.txns.sumOf { it.amount }),
                today = round2(todays.sumOf { it.amount }),
                month = round2(a.txns.filter { YearMonth.from(eatDay(it.ts)) == YearMonth.from(today) }.sumOf { it.amount }),
                todayCount = todays.size,
                txCount = a.txns.size,
            ),
            held = held(a),
            upcoming = a.properties.filter { it.pendingPayout > 0 }
                .map { DashboardResponse.UpcomingPayout(it.id, it.name, it.payoutTime, it.pendingPayout) },
            recent = a.txns.take(5).map {
                DashboardResponse.RecentPayment(it.ts, it.amount, it.meter, it.propertyName, it.payer, it.payerName, it.receipt, it.token, it.units)
            },
            generatedAt = now,
        )
    }

    private fun held(a: Account) = round2(a.properties.sumOf { it.pendingPayout })

    private fun properties(a: Account) =
        PropertiesResponse(a.properties.map { PropertyListItem(it.id, it.name, it.location, it.meters.size) })

    private fun propertyDetail(p: Property) = PropertyDetailResponse(
        PropertyDetailResponse.PropertyDetail(p.id, p.name, p.location, p.payoutNumber, p.payoutMode, p.pendingPayout),
        p.meters.map {
            PropertyDetailResponse.PropertyMeter(it.id, it.meterNumber, it.label, it.status, it.pricePerUnit, it.commissionRate, it.unitStepLitres)
        },
    )

    private fun bulkPrice(p: Property, r: BulkPriceRequest): Reply {
        if (!(r.pricePerUnit > 0) || r.pricePerUnit.isInfinite()) throw ApiError(400, "Price must be greater than zero.")
        p.meters.forEach { it.pricePerUnit = r.pricePerUnit }
        return reply(BulkPriceResponse(true, p.meters.size, r.pricePerUnit))
    }

    /** Accepts 07/01 + 8 digits or 2547/2541 + 8 digits (spaces, dashes and "+" ignored); returns 254XXXXXXXXX. */
    private fun mpesaNumber(raw: String): String {
        val n = raw.filter { it.isDigit() || it.isLetter() }
        return when {
            Regex("0[17]\\d{8}").matches(n) -> "254" + n.drop(1)
            Regex("254[17]\\d{8}").matches(n) -> n
            else -> throw ApiError(400, "Enter a valid M-PESA number, e.g. 0712345678.")
        }
    }

    private fun payoutNumber(a: Account, id: String, r: PayoutNumberRequest): Reply {
        val p = a.property(id)
        val number = mpesaNumber(r.number)
        if (r.code.isNullOrBlank()) {
            sendCode(a.email, "payout-number", "${p.id}|$number")
            return reply(PayoutNumberResponse(otpSent = true, email = a.email), json = sparseJson)
        }
        takeCode("payout-number", "${p.id}|$number", r.code)
        p.payoutNumber = number
        return reply(PayoutNumberResponse(ok = true, number = number), json = sparseJson)
    }

    private fun meterDetail(a: Account, m: Meter): MeterDetailResponse {
        val p = a.propertyOf(m)
        val rows = a.txns.filter { it.meter == m.meterNumber }
        val cost = round2(rows.sumOf { it.amount })
        return MeterDetailResponse(
            meter = MeterDetailResponse.MeterDetail(
                m.id, m.meterNumber, m.label, p.id, p.name, m.status, m.pricePerUnit, m.commissionRate, m.unitStepLitres,
                "KES", m.actionAlertPhones,
            ),
            collected = cost,
            transactions = rows.map { MeterDetailResponse.MeterTxn(it.ts, it.amount, it.payer, it.payerName, it.receipt, it.token, it.units) },
            lifetime = MeterDetailResponse.Lifetime(round2(rows.sumOf { it.units ?: 0.0 }), cost),
            units = m.infoUnits,
        )
    }

    /** One PATCH path serves both requests: a "label" key renames, else a "pricePerUnit" key (re)prices. */
    private fun patchMeter(m: Meter, body: JsonObject): Reply {
        val label = body["label"]
        val price = body["pricePerUnit"]
        return when {
            label != null -> {
                val text = (label as? JsonPrimitive)?.takeIf { it.isString }?.content
                    ?: throw ApiError(400, "Label must be text.")
                m.label = text.trim()
                reply(LabelPatchResponse(true, m.label))
            }
            price is JsonNull -> {
                m.pricePerUnit = null
                reply(PricePatchResponse(true, 0.0))
            }
            price != null -> {
                val v = (price as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull
                if (v == null || !(v > 0) || v.isInfinite()) throw ApiError(400, "Price must be greater than zero.")
                m.pricePerUnit = v
                reply(PricePatchResponse(true, v))
            }
            else -> throw ApiError(400, "Nothing to update.")
        }
    }

    private fun toggle(a: Account, id: String, r: ToggleRequest): Reply {
        val m = a.meter(id)
        val next = if (m.status == "active") "inactive" else "active"
        if (r.code.isNullOrBlank()) {
            sendCode(a.email, "meter-toggle", m.id)
            return reply(ToggleResponse(otpSent = true, email = a.email, next = next), json = sparseJson)
        }
        takeCode("meter-toggle", m.id, r.code)
        m.status = next
        return reply(ToggleResponse(ok = true, status = next), json = sparseJson)
    }

    private fun Map<String, String>.long(key: String): Long? =
        get(key)?.let { it.toLongOrNull() ?: throw ApiError(400, "$key must be a number.") }

    /**
     * Without `limit` every row comes back. With it: newest first, `q` matches payer, payer
     * name, meter, receipt, token or property name; `from` <= ts < `to`; the `before` cursor is
     * inclusive (ts <= before), so a page starts with the previous page's last row.
     */
    private fun transactions(a: Account, q: Map<String, String>): Reply {
        val limit = q.long("limit") ?: return reply(TransactionsResponse(a.txns, a.txns.size))
        if (limit < 1) throw ApiError(400, "limit must be at least 1.")
        val before = q.long("before")
        val from = q.long("from")
        val to = q.long("to")
        val term = q["q"]?.trim().orEmpty().lowercase()
        val rows = a.txns.filter { t ->
            (before == null || t.ts <= before) && (from == null || t.ts >= from) && (to == null || t.ts < to) &&
                (term.isEmpty() || listOf(t.payer, t.payerName, t.meter, t.receipt, t.token, t.propertyName)
                    .any { it?.lowercase()?.contains(term) == true })
        }
        val page = rows.take(limit.coerceAtMost(500).toInt())
        val more = rows.size > page.size
        return reply(TransactionsPage(page, if (more) page.last().ts else null, more))
    }

    /** paidTotal counts instant and scheduled payouts whose status is not error or failed. */
    private fun payouts(a: Account) = PayoutsResponse(
        rows = a.payoutRows,
        count = a.payoutRows.size,
        paidTotal = round2(a.payoutRows.filter { isPaidOut(it) }.sumOf { it.amount }),
        held = held(a),
    )

    private fun profile(a: Account) = ProfileResponse(
        name = a.name,
        email = a.email,
        phone = a.phone,
        properties = a.properties.map { ProfileResponse.ProfileProperty(it.id, it.name, it.payoutNumber) },
        meters = a.meters.map {
            val p = a.propertyOf(it)
            ProfileResponse.ProfileMeter(it.id, it.meterNumber, it.label, p.name, it.status, p.payoutNumber)
        },
    )

    private fun push(req: Req, r: PushTokenRequest): Reply {
        val a = req.account()
        if (r.token.isBlank()) throw ApiError(400, "Missing push token.")
        if (req.method == "POST") pushTokens[r.token] = a.email else pushTokens.remove(r.token)
        return reply(OkResponse(true))
    }
}
