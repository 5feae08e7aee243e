/*
 * Wraps a single email string in a kotlinx.serialization class, encoded as a one-field object.
 */
package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ForgotPasswordRequest(
    val email: String,
)
