/*
 * Serializable request body pairing a reset code with the new password.
 */
package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ResetPasswordRequest(
    val code: String,
    val password: String
)
