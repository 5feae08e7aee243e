/*
 * Holds an Android build's version code and name, its minimum supported version code, and a
 * download URL.
 */
package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the JSON still decode.
 */
@Serializable
data class AndroidVersionInfo(
    val versionCode: Int = 0,
    val versionName: String = "",
    val minSupportedVersionCode: Int = 0,
    val downloadUrl: String = ""
)
