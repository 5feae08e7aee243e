/*
 * Describes one property and its meters as a kotlinx.serialization payload; because every field
 * has a default, keys missing from the input decode to those defaults instead of failing.
 */
package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PropertyDetailResponse(
    val property: PropertyDetail = PropertyDetail(),
    val meters: List<PropertyMeter> = emptyList()
) {
    @Serializable
    data class PropertyDetail(
        val id: String = "",
        val name: String = "",
        val location: String = "",
        val ownerMpesaNumber: String = "",
        val payoutMode: String = "instant",
        val pendingPayout: Double = 0.0
    )

    /**
     * A missing pricePerUnit stays null, while the meter's other numeric fields fall back to fixed
     * defaults.
     */
    @Serializable
    data class PropertyMeter(
        val id: String = "",
        val meterNumber: String = "",
        val label: String = "",
        val status: String = "active",
        val pricePerUnit: Double? = null,
        val commissionRate: Double = 0.09,
        val unitStepLitres: Double = 100.0
    )
}
