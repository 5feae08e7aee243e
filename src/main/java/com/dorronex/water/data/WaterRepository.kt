package com.dorronex.water.data

import com.dorronex.water.BuildConfig
import com.google.firebase.messaging.FirebaseMessaging
import com.dorronex.water.data.api.BulkPriceRequest
import com.dorronex.water.data.api.ChangePasswordRequest
import com.dorronex.water.data.api.DashboardResponse
import com.dorronex.water.data.api.ForgotPasswordRequest
import com.dorronex.water.data.api.LabelPatchRequest
import com.dorronex.water.data.api.MeResponse
import com.dorronex.water.data.api.MeterDetailResponse
import com.dorronex.water.data.api.PayoutNumberRequest
import com.dorronex.water.data.api.PayoutsResponse
import com.dorronex.water.data.api.PricePatchRequest
import com.dorronex.water.data.api.ProfileResponse
import com.dorronex.water.data.api.PropertiesResponse
import com.dorronex.water.data.api.PropertyDetailResponse
import com.dorronex.water.data.api.PushTokenRequest
import com.dorronex.water.data.api.ResetPasswordRequest
import com.dorronex.water.data.api.SigninRequest
import com.dorronex.water.data.api.StatementPickersResponse
import com.dorronex.water.data.api.ToggleRequest
import com.dorronex.water.data.api.TransactionsPage
import com.dorronex.water.data.api.Verify2faRequest
import com.dorronex.water.data.api.WaterApi
import com.dorronex.water.data.cache.ApiCache
import com.dorronex.water.data.network.CookieStore
import com.dorronex.water.domain.util.DorronexResult
import com.dorronex.water.domain.util.toFailure
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/** The data layer: wraps the API, maps failures into [DorronexResult], and
 * persists the last good payload per resource so a screen can show the previous
 * value before the refresh lands. */
@Singleton
class WaterRepository @Inject constructor(
    internal val api: WaterApi,
    private val cookies: CookieStore,
    private val json: Json,
    private val cache: ApiCache,
) {
    private inline fun <T> call(block: () -> T): DorronexResult<T> = try {
        DorronexResult.Success(block())
    } catch (t: Throwable) {
        t.toFailure(json)
    }

    /** Runs [block]; on success persists the payload under [key], on any failure
     * returns the failure unchanged. */
    private suspend inline fun <reified T> cached(
        key: String,
        block: () -> T,
    ): DorronexResult<T> {
        val result = try {
            DorronexResult.Success(block())
        } catch (t: Throwable) {
            t.toFailure(json)
        }
        // Only a success overwrites the entry. A failure leaves the last good payload in place, so
        // the matching cached getter still returns it.
        if (result is DorronexResult.Success) cache.write(key, serializer<T>(), result.data)
        return result
    }

    /**
     * T is reified, so the serializer matches the payload type; a missing or unreadable entry
     * gives null.
     */
    private suspend inline fun <reified T> peek(key: String): T? = cache.read(key, serializer<T>())

    fun hasSession(): Boolean = cookies.hasSession()

    suspend fun cachedMe(): MeResponse? = peek(K_ME)
    suspend fun cachedDashboard(): DashboardResponse? = peek(K_DASHBOARD)
    suspend fun cachedProfile(): ProfileResponse? = peek(K_PROFILE)
    suspend fun cachedProperties(): PropertiesResponse? = peek(K_PROPERTIES)
    suspend fun cachedProperty(id: String): PropertyDetailResponse? =
        peek("$K_PROPERTY$id")
    suspend fun cachedMeter(id: String): MeterDetailResponse? =
        peek("$K_METER$id")
    suspend fun cachedPayouts(): PayoutsResponse? = peek(K_PAYOUTS)
    suspend fun cachedStatementPickers(): StatementPickersResponse? =
        peek(K_PICKERS)
    suspend fun cachedFirstPayments(): TransactionsPage? =
        peek(K_PAYMENTS)

    /** Drops every cached payload. */
    suspend fun startNewSession() {
        // Cookies are kept, so the session survives. Only the cached payloads go, unlike in
        // dropSession.
        cache.clear()
    }

    suspend fun signin(email: String, password: String, agree: Boolean) = call {
        api.signin(SigninRequest(email, password, agree))
    }

    suspend fun verify2fa(code: String) = call { api.verify2fa(Verify2faRequest(code)) }

    suspend fun resend2fa() = call { api.resend2fa() }

    suspend fun me() = cached(K_ME) { api.me() }

    suspend fun forgotPassword(email: String) = call { api.forgotPassword(ForgotPasswordRequest(email)) }

    suspend fun resetPassword(code: String, password: String) =
        call { api.resetPassword(ResetPasswordRequest(code, password)) }

    suspend fun changePassword(current: String, newPassword: String) =
        call { api.changePassword(ChangePasswordRequest(current, newPassword)) }

    private suspend fun fcmToken(): String? = suspendCancellableCoroutine { cont ->
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                val token = if (task.isSuccessful) task.result else null
                // The coroutine resumes only while it is still active. If the caller was cancelled
                // before the task completed, the result is discarded.
                if (cont.isActive) cont.resume(token)
            }
        } catch (t: Throwable) {
            // If reaching the messaging instance throws, this resolves to null, the same as a
            // failed token task, so callers only need to handle a missing token.
            if (cont.isActive) cont.resume(null)
        }
    }

    /** Registers this device's FCM token for the current session. Silent: does
     * nothing without a session; [token] is used when given, otherwise it's
     * resolved here. */
    suspend fun registerPush(token: String? = null) {
        if (!hasSession()) return
        // With no token given and none resolved, registration is skipped without a network call.
        val fcm = token ?: fcmToken() ?: return
        // The result is discarded, so a failed registration stays silent as documented.
        call {
            api.registerPush(
                PushTokenRequest(
                    token = fcm,
                    appVersion = "1.35",
                ),
            )
        }
    }

    /** Best-effort: unregisters this device's push token and signs out on the
     * server, then drops local cookies and every cached payload. */
    suspend fun signout() {
        // 1. Read the FCM token.
        val token = runCatching { fcmToken() }.getOrNull()
        // 2. Unregister the push token while the session cookie still lives.
        if (token != null) {
            runCatching { api.unregisterPush(PushTokenRequest(token)) }
        }
        // 3. Server-side sign-out.
        runCatching { api.signout() }
        // 4. Drop local cookies + cached payloads.
        dropSession()
    }

    /** Drops all local session state (cookies + cached payloads) with no network
     * call. */
    suspend fun dropSession() {
        cookies.clear()
        cache.clear()
    }

    suspend fun dashboard() = cached(K_DASHBOARD) { api.dashboard() }

    suspend fun profile() = cached(K_PROFILE) { api.profile() }

    suspend fun properties() = cached(K_PROPERTIES) { api.properties() }

    suspend fun property(id: String) = cached("$K_PROPERTY$id") { api.property(id) }

    suspend fun bulkPrice(id: String, price: Double) =
        call { api.bulkPrice(id, BulkPriceRequest(price)) }

    suspend fun payoutNumber(id: String, number: String, code: String?) =
        call { api.payoutNumber(id, PayoutNumberRequest(number, code)) }

    suspend fun meter(id: String) = cached("$K_METER$id") { api.meter(id) }

    suspend fun setMeterPrice(id: String, price: Double?) =
        call { api.setMeterPrice(id, PricePatchRequest(price)) }

    suspend fun setMeterLabel(id: String, name: String) =
        call { api.setMeterLabel(id, LabelPatchRequest(name)) }

    suspend fun toggleMeter(id: String, code: String?) =
        call { api.toggleMeter(id, ToggleRequest(code)) }

    suspend fun transactions() = call { api.transactions() }

    suspend fun paymentsPage(
        before: Long? = null,
        q: String? = null,
        from: Long? = null,
        to: Long? = null,
        limit: Int = PAGE_SIZE,
    ): DorronexResult<TransactionsPage> {
        // A blank query counts as no query, so q = "  " with no cursor and no dates is still
        // treated as the first page and cached, and is sent as no query.
        val isFirstPage = before == null &&
            q.isNullOrBlank() && from == null && to == null
        // Both branches share this one fetch, so the cached and uncached paths send identical
        // arguments.
        val fetch: suspend () -> TransactionsPage = { fetchPaymentsPage(this, limit, before, q, from, to) }
        // Only the unfiltered first page is cached.
        return if (isFirstPage) cached(K_PAYMENTS) { fetch() } else call { fetch() }
    }

    suspend fun payouts() = cached(K_PAYOUTS) { api.payouts() }

    suspend fun version() = call { api.version() }

    /**
     * Reading the body is blocking, so it runs on the IO dispatcher. The use block closes the body
     * once the bytes are read.
     */
    suspend fun tariffPdf(): DorronexResult<ByteArray> = withContext(Dispatchers.IO) {
        call { api.download(TARIFF_PDF_URL).use { it.bytes() } }
    }

    suspend fun statementPickers() = cached(K_PICKERS) { api.statementPickers() }

    suspend fun statement(scope: String, id: String, from: String, to: String) =
        call { api.statement(scope, id, from, to) }

    companion object {
        /** The water tariff PDF downloaded by [tariffPdf]. */
        val TARIFF_PDF_URL: String = BuildConfig.TARIFF_PDF_URL

        /** Page size for [paymentsPage]. */
        const val PAGE_SIZE = 10

        // One cached entry per resource, namespaced.
        private const val K_ME = "me"
        private const val K_DASHBOARD = "dashboard"
        private const val K_PROFILE = "profile"
        private const val K_PROPERTIES = "properties"
        /**
         * This is a prefix, and the id is appended to it: property "42" is stored as
         * "property_42", giving one entry per id.
         */
        private const val K_PROPERTY = "property_"
        /**
         * This is a prefix too, so each meter id gets its own entry, such as "meter_42".
         */
        private const val K_METER = "meter_"
        private const val K_PAYOUTS = "payouts"
        private const val K_PICKERS = "statement_pickers"
        private const val K_PAYMENTS = "payments_first"
    }
}
