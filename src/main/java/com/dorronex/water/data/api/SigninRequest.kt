/*
 * Serializable sign-in body of email and password; agree defaults to false unless supplied.
 */
package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SigninRequest(
    val email: String,
    val password: String,
    val agree: Boolean = false
)
