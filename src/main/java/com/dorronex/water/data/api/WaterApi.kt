/*
 * Declares the water service's HTTP endpoints as a Retrofit interface, grouped as auth, dashboard
 * and property or meter reads, meter and property edits, push tokens, events, version and file
 * download. Every method is a suspend function, so it must be called from a coroutine. All paths
 * are relative, so they resolve against the base URL given when the Retrofit instance is built.
 * Most methods return a decoded body and throw on a non-success status. sendEvents instead returns
 * the raw Response so the caller can check the status, and download returns an unparsed stream.
 */
package com.dorronex.water.data.api

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface WaterApi {
    // ── Auth ──
    @POST("auth/signin") suspend fun signin(@Body body: SigninRequest): SigninResponse
    @POST("auth/forgot-password") suspend fun forgotPassword(@Body body: ForgotPasswordRequest): OkResponse
    @POST("auth/verify-2fa") suspend fun verify2fa(@Body body: Verify2faRequest): Verify2faResponse
    @POST("auth/resend-2fa") suspend fun resend2fa(): OkResponse
    @POST("auth/reset-password") suspend fun resetPassword(@Body body: ResetPasswordRequest): OkResponse
    @POST("auth/change-password") suspend fun changePassword(@Body body: ChangePasswordRequest): OkResponse
    @GET("auth/me") suspend fun me(): MeResponse
    @POST("auth/signout") suspend fun signout(): OkResponse

    @GET("dashboard") suspend fun dashboard(): DashboardResponse
    @GET("properties") suspend fun properties(): PropertiesResponse
    /**
     * Retrofit URL-encodes the id before putting it into the path segment, and meter, toggleMeter
     * and the PATCH calls do the same.
     */
    @GET("properties/{id}") suspend fun property(@Path("id") id: String): PropertyDetailResponse
    @GET("meters/{id}") suspend fun meter(@Path("id") id: String): MeterDetailResponse
    @GET("profile") suspend fun profile(): ProfileResponse
    @GET("payouts") suspend fun payouts(): PayoutsResponse
    /**
     * This uses the same path as transactionsPage but sends no query parameters. In
     * transactionsPage, Retrofit leaves out any parameter passed as null, so only limit and the
     * filters actually given reach the server.
     */
    @GET("transactions") suspend fun transactions(): TransactionsResponse
    /** Paged transaction history, optionally filtered by query and date range. */
    @GET("transactions")
    suspend fun transactionsPage(
        @Query("limit") limit: Int,
        @Query("before") before: Long? = null,
        @Query("q") q: String? = null,
        @Query("from") from: Long? = null,
        @Query("to") to: Long? = null,
    ): TransactionsPage

    /**
     * This shares the statements path with statement below and sends no query parameters, and the
     * reply is decoded as StatementPickersResponse.
     */
    @GET("statements") suspend fun statementPickers(): StatementPickersResponse
    @GET("statements") suspend fun statement(
        @Query("scope") scope: String,
        @Query("id") id: String,
        @Query("from") from: String,
        @Query("to") to: String,
    ): StatementResponse

    @POST("meters/{id}/toggle") suspend fun toggleMeter(
        @Path("id") id: String,
        @Body body: ToggleRequest,
    ): ToggleResponse

    /**
     * This and setMeterLabel PATCH the same meter path and differ only in their request body and
     * response types.
     */
    @PATCH("meters/{id}") suspend fun setMeterPrice(
        @Path("id") id: String,
        @Body body: PricePatchRequest,
    ): PricePatchResponse

    @PATCH("meters/{id}") suspend fun setMeterLabel(
        @Path("id") id: String,
        @Body body: LabelPatchRequest,
    ): LabelPatchResponse

    @POST("properties/{id}/bulk-price") suspend fun bulkPrice(
        @Path("id") id: String,
        @Body body: BulkPriceRequest,
    ): BulkPriceResponse

    @POST("properties/{id}/payout-number") suspend fun payoutNumber(
        @Path("id") id: String,
        @Body body: PayoutNumberRequest,
    ): PayoutNumberResponse

    // ── Push tokens ──
    @POST("push/register") suspend fun registerPush(@Body body: PushTokenRequest): OkResponse

    /**
     * Retrofit's plain DELETE annotation cannot carry a body, so the generic HTTP annotation with
     * hasBody = true is used to send the token being removed.
     */
    @HTTP(method = "DELETE", path = "push/register", hasBody = true)
    suspend fun unregisterPush(@Body body: PushTokenRequest): OkResponse

    // ── Events ──
    @POST("events") suspend fun sendEvents(@Body body: EventsRequest): Response<Unit>

    // ── Version ──
    @GET("version") suspend fun version(): VersionResponse

    /** Streams a URL; the caller closes the body. */
    @Streaming @GET
    suspend fun download(@Url url: String): ResponseBody
}
