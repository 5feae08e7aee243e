/*
 * Serializable wrapper that holds a batch of event records under a single events key.
 */
package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

@Serializable
data class EventsRequest(
    val events: List<EventDto>
)
