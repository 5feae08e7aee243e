/*
 * Models a meter-detail payload decoded with kotlinx.serialization: meter settings, amount
 * collected, transactions, lifetime totals and units. Every property has a default, so a key
 * missing from the input decodes to that default instead of failing.
 */
package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

@Serializable
data class MeterDetailResponse(
    val meter: MeterDetail = MeterDetail(),
    val collected: Double = 0.0,
    val transactions: List<MeterTxn> = emptyList(),
    val lifetime: Lifetime = Lifetime(),
    val units: Double = 0.0,
) {
    /** What the meter has dispensed ([consumed], m³) and what that water cost, over its life. */
    @Serializable
    data class Lifetime(
        val consumed: Double = 0.0,
        val cost: Double = 0.0,
    )

    /**
     * With no status key, the meter decodes as active, because status defaults to "active".
     */
    @Serializable
    data class MeterDetail(
        val id: String = "",
        val meterNumber: String = "",
        val label: String = "",
        val propertyId: String = "",
        val propertyName: String = "",
        val status: String = "active",
        val pricePerUnit: Double? = null,
        val commissionRate: Double = 0.09,
        val unitStepLitres: Double = 100.0,
        val currency: String = "KES",
        val actionAlertPhones: List<String> = emptyList(),
    ) {
        /**
         * Only the exact lowercase string "active" counts, so "Active" or any other value reads as
         * inactive.
         */
        val active: Boolean get() = status == "active"
    }

    /**
     * Receipt, token and units stay null when omitted, unlike amount, which falls back to 0.0.
     */
    @Serializable
    data class MeterTxn(
        val ts: Long = 0,
        val amount: Double = 0.0,
        val payer: String = "",
        val payerName: String = "",
        val receipt: String? = null,
        val token: String? = null,
        val units: Double? = null,
    )
}
