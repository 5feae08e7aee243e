package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

/**
 * Error envelope of an API response; [error] carries the server's message, if any.
 */
@Serializable
data class ApiErrorBody(
    val error: String? = null
)
