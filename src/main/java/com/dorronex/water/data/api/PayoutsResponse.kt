/*
 * Holds a decoded payout list with totals; any absent key decodes as empty or zero.
 */
package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PayoutsResponse(
    val rows: List<Payout> = emptyList(),
    val count: Int = 0,
    val paidTotal: Double = 0.0,
    val held: Double = 0.0
)
