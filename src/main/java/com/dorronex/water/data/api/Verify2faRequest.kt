/*
 * Serializable body with one required code string, which has no default.
 */
package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

@Serializable
data class Verify2faRequest(val code: String)
