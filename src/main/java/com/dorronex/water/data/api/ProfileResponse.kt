/*
 * Holds the user profile decoded by kotlinx.serialization: contact fields plus nested property and
 * meter lists.
 */
package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a payload missing keys decodes to empty strings or lists rather
 * than failing.
 */
@Serializable
data class ProfileResponse(
    val name: String = "",
    val email: String = "",
    val phone: String = "",
    val properties: List<ProfileProperty> = emptyList(),
    val meters: List<ProfileMeter> = emptyList(),
) {
    @Serializable
    data class ProfileProperty(
        val id: String = "",
        val name: String = "",
        val payoutNumber: String = "",
    )

    @Serializable
    data class ProfileMeter(
        val id: String = "",
        val meterNumber: String = "",
        val label: String = "",
        val propertyName: String = "",
        val status: String = "active",
        val payoutNumber: String = "",
    )
}
