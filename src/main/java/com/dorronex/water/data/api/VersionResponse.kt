package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

/** Response of GET /version. */
@Serializable
data class VersionResponse(val android: AndroidVersionInfo = AndroidVersionInfo())
