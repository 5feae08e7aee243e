package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

/**
 * Answer to a sign-in: [twoFactor] asks for the emailed code next, [mustChangePassword] marks a
 * temporary password. Absent keys decode as false.
 */
@Serializable
data class SigninResponse(
    val twoFactor: Boolean = false,
    val mustChangePassword: Boolean = false,
)
