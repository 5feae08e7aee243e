/*
 * Serializable event record; path and meta may be absent from decoded input and become null, while
 * every other field is required.
 */
package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

@Serializable
data class EventDto(
    val type: String,
    val name: String,
    val path: String? = null,
    val meta: Map<String, String>? = null,
    val anonId: String,
    val sessionId: String,
    val clientAt: Long
)
