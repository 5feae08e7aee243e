/*
 * Decoded property list wrapper: a missing items field decodes as empty.
 */
package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PropertiesResponse(
    val items: List<PropertyListItem> = emptyList(),
)
