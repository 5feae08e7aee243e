/*
 * Decoded reply to a price change: missing fields become false and 0.0.
 */
package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PricePatchResponse(
    val ok: Boolean = false,
    val pricePerUnit: Double = 0.0,
)
