package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

// 2FA ────────────────────────────────────────────────────────

@Serializable data class Verify2faResponse(val ok: Boolean = false, val mustChangePassword: Boolean = false)
