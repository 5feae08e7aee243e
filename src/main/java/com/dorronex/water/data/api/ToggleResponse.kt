package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

/**
 * Respuesta de toggle (camelCase JSON).
 */
@Serializable
data class ToggleResponse(
    val otpSent: Boolean = false,
    val email: String? = null,
    val next: String? = null,
    val ok: Boolean = false,
    val status: String? = null,
)
