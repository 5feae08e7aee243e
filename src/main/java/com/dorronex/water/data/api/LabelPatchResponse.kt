/*
 * Serializable response holding an ok flag and a label, with defaults used when either key is
 * absent.
 */
package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LabelPatchResponse(val ok: Boolean = false, val label: String = "")
