package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

/**
 * Both fields default to empty strings, so missing keys still decode.
 */
@Serializable
data class IdName(
    val id: String = "",
    val name: String = "",
)
