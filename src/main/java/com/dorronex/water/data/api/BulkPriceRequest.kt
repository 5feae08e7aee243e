/*
 * Serializable request body that carries a single price per unit.
 */
package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

/**
 * pricePerUnit has no default, so decoding fails when it is missing.
 */
@Serializable
data class BulkPriceRequest(
    val pricePerUnit: Double
)
