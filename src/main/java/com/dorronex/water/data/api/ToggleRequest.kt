package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

/**
 * Solicitud de toggle con código opcional `{ code }`.
 */
@Serializable
data class ToggleRequest(
    val code: String? = null,
)
