package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

/**
 * The price has no default, so decoding fails when the key is absent. A null price clears it.
 */
@Serializable
data class PricePatchRequest(val pricePerUnit: Double?)
