package com.dorronex.water.data.api

import kotlinx.serialization.Serializable

// ── Password Change ───────────────────────────────────────────────────────────

@Serializable
data class ChangePasswordRequest(
    val currentPassword: String,
    val newPassword: String
)
