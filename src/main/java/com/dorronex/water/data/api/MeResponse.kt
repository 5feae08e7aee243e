/*
 * Serializable response holding email and name strings, each defaulted when its key is absent.
 */
package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(val email: String = "", val name: String = "")
