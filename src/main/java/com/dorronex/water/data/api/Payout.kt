/*
 * Models one payout record for kotlinx.serialization; every property has a default, so decoding
 * succeeds when any key is missing.
 */
package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

/**
 * A missing key decodes to its default: empty string, "other" for type, zero for ts and amount,
 * and null for the optional fields.
 */
@Serializable
data class Payout(
    val id: String = "",
    val ts: Long = 0L,
    val type: String = "other",
    val provider: String? = null,
    val amount: Double = 0.0,
    val gross: Double? = null,
    val facilitationFee: Double? = null,
    val facilitationRate: Double? = null,
    val transactionFee: Double? = null,
    val payoutBase: Double? = null,
    val status: String? = null,
    val meter: String? = null,
    val receipt: String? = null,
    val landlordPhone: String? = null,
    val receiverName: String = "",
    val trackingId: String? = null,
    val reference: String? = null,
    val retryState: String? = null,
    val propertyId: String? = null,
    val propertyName: String = ""
)
