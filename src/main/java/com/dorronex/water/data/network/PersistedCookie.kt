package com.dorronex.water.data.network

import kotlinx.serialization.Serializable

/**
 * One cookie as [CookieStore] keeps it on disk: the fields of an OkHttp cookie, with
 * [expiresAt] in epoch milliseconds.
 */
@Serializable
data class PersistedCookie(
    val name: String,
    val value: String,
    val expiresAt: Long,
    val domain: String,
    val path: String,
    val secure: Boolean,
    val httpOnly: Boolean,
    val hostOnly: Boolean,
)
