/*
 * Models one serializable transaction record, where meter, receipt, token and units may be null.
 */
package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when keys are missing.
 */
@Serializable
data class TxnRow(
    val id: String = "",
    val ts: Long = 0,
    val amount: Double = 0.0,
    val meter: String? = null,
    val propertyName: String = "",
    val payer: String = "",
    val payerName: String = "",
    val receipt: String? = null,
    val token: String? = null,
    val units: Double? = null,
)
