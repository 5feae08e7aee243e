/*
 * Serializable request body sending a push token; platform defaults to android, appVersion
 * optional.
 */
package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PushTokenRequest(
    val token: String,
    val platform: String = "android",
    val appVersion: String? = null
)
