/*
 * Wraps one label string for serialization; it has no default, so decoding fails if the key is
 * missing.
 */
package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LabelPatchRequest(val label: String)
