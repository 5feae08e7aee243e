/*
 * Serializable body carrying a payout number plus an optional code, null when omitted.
 */
package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PayoutNumberRequest(
    val number: String,
    val code: String? = null
)
