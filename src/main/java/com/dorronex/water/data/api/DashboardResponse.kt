/*
 * Holds the dashboard payload decoded with kotlinx.serialization, with nested classes for counts,
 * money totals, upcoming payouts and recent payments. Every field has a default, so a payload with
 * missing keys still decodes, to zeros, empty strings or empty lists.
 */
package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DashboardResponse(
    val name: String = "",
    val counts: Counts = Counts(),
    val totals: Totals = Totals(),
    val held: Double = 0.0,
    val upcoming: List<UpcomingPayout> = emptyList(),
    val recent: List<RecentPayment> = emptyList(),
    val generatedAt: Long = 0L,
) {
    @Serializable
    data class Counts(
        val properties: Int = 0,
        val meters: Int = 0,
    )

    @Serializable
    data class Totals(
        val total: Double = 0.0,
        val today: Double = 0.0,
        val month: Double = 0.0,
        val todayCount: Int = 0,
        val txCount: Int = 0,
    )

    /**
     * A missing payoutTime decodes as "18:00" rather than an empty string.
     */
    @Serializable
    data class UpcomingPayout(
        val id: String = "",
        val name: String = "",
        val payoutTime: String = "18:00",
        val pending: Double = 0.0,
    )

    /**
     * meter, receipt, token and units default to null, so an absent value stays distinct from zero
     * or an empty string.
     */
    @Serializable
    data class RecentPayment(
        val ts: Long = 0L,
        val amount: Double = 0.0,
        val meter: String? = null,
        val propertyName: String = "",
        val payer: String = "",
        val payerName: String = "",
        val receipt: String? = null,
        val token: String? = null,
        val units: Double? = null,
    )
}
