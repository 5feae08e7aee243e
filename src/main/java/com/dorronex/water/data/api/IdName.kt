package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

/**
 * Every field defaults to an empty string, so missing keys still decode. A property picked for a
 * statement also carries its [location] and [status] ("active" or "pending").
 */
@Serializable
data class IdName(
    val id: String = "",
    val name: String = "",
    val location: String = "",
    val status: String = "",
)
