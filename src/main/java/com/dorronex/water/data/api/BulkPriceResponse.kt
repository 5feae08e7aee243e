package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

// ── Bulk Price ────────────────────────────────────────────────────────────────

@Serializable
data class BulkPriceResponse(
    val ok: Boolean = false,
    val updated: Int = 0,
    val pricePerUnit: Double? = null
)
