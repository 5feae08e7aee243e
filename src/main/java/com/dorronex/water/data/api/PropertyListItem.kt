/*
 * One decoded property summary: absent fields become empty strings or zero meters.
 */
package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PropertyListItem(
    val id: String = "",
    val name: String = "",
    val location: String = "",
    val meterCount: Int = 0,
)
