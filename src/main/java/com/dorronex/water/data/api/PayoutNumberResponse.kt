/*
 * Serializable response whose flags default to false and text fields to null when absent.
 */
package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PayoutNumberResponse(
    val otpSent: Boolean = false,
    val email: String? = null,
    val ok: Boolean = false,
    val number: String? = null
)
