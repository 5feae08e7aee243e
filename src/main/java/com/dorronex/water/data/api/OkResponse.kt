/*
 * Serializable response carrying only an ok flag, which reads as false when the key is absent.
 */
package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

@Serializable
data class OkResponse(val ok: Boolean = false)
