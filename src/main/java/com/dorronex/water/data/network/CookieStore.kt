package com.dorronex.water.data.network

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.KeyStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import timber.log.Timber

/**
 * Persists cookies to encrypted SharedPreferences so they survive process death.
 *
 * Cookie expiry is respected: expired cookies are never sent back to the server.
 */
@Singleton
class CookieStore @Inject constructor(
    @ApplicationContext private val context: Context,
    private val json: Json,
) : CookieJar {

    private val prefs: SharedPreferences = buildPrefs()

    // Creating the encrypted prefs can fail when the stored data can no longer be
    // decrypted with the keystore entry. The cookies are a cache, not user data,
    // so the corrupt store and master key are wiped and a fresh store is created.
    private fun buildPrefs(): SharedPreferences =
        try {
            createEncrypted()
        } catch (e: Exception) {
            Timber.w(e, "EncryptedSharedPreferences decrypt failed — resetting")
            // The stored prefs are removed before the key, so the new key never meets the old
            // ciphertext.
            context.deleteSharedPreferences(FILE_NAME)
            try {
                KeyStore.getInstance("AndroidKeyStore").apply {
                    load(null)
                    deleteEntry(MASTER_KEY_ALIAS)
                }
            } catch (_: Throwable) {
                // Best-effort; the fresh create below will surface if truly broken.
            }
            // This second attempt is unguarded, so a failure here propagates out of construction.
            createEncrypted()
        }

    private fun createEncrypted(): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context,
            FILE_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /**
     * Read, modify and write of the whole stored map runs under the lock, so concurrent responses
     * cannot drop each other's updates.
     */
    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // An empty list returns without touching prefs.
        if (cookies.isEmpty()) return
        val current = read().toMutableMap()
        for (c in cookies) {
            // One entry per domain and name: a later cookie with the same pair replaces the
            // earlier one whatever its path.
            val key = "${c.domain}|${c.name}"
            // Empty value or already-expired => treat as delete.
            if (c.value.isBlank() || c.expiresAt < System.currentTimeMillis()) {
                current.remove(key)
            } else {
                current[key] = PersistedCookie(
                    name = c.name,
                    value = c.value,
                    expiresAt = c.expiresAt,
                    domain = c.domain,
                    path = c.path,
                    secure = c.secure,
                    httpOnly = c.httpOnly,
                    hostOnly = c.hostOnly,
                )
            }
        }
        write(current)
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        // A cookie whose expiresAt equals now is already excluded.
        return read().values
            .filter { it.expiresAt > now && matches(it, url) }
            .map { p ->
                // `hostOnly` is set by choosing `hostOnlyDomain` over `domain`.
                val builder = Cookie.Builder().name(p.name).value(p.value).let { b ->
                    if (p.hostOnly) b.hostOnlyDomain(p.domain) else b.domain(p.domain)
                }
                    .path(p.path)
                    .expiresAt(p.expiresAt)
                if (p.secure) builder.secure()
                if (p.httpOnly) builder.httpOnly()
                builder.build()
            }
    }

    private fun matches(c: PersistedCookie, url: HttpUrl): Boolean {
        val host = url.host
        // Host-only cookies need the exact host. Domain cookies also match subdomains, so
        // "example.com" matches "api.example.com" but not "myexample.com".
        val domainOk = if (c.hostOnly) host.equals(c.domain, ignoreCase = true)
        else host == c.domain || host.endsWith(".${c.domain}")
        // Plain prefix test on the encoded path.
        val pathOk = url.encodedPath.startsWith(c.path)
        // A secure cookie goes over HTTPS only.
        return domainOk && pathOk && (!c.secure || url.isHttps)
    }

    /** Returns true if a non-expired, non-blank `water_session` cookie is currently stored. */
    @Synchronized
    fun hasSession(): Boolean {
        val now = System.currentTimeMillis()
        return read().values.any { it.name == SESSION_COOKIE && it.expiresAt > now && it.value.isNotBlank() }
    }

    @Synchronized
    fun clear() {
        // Only the cookie map is removed; the prefs file and master key stay.
        prefs.edit().remove(KEY).apply()
    }

    private fun read(): Map<String, PersistedCookie> {
        // A missing key means no cookies were ever saved, or they were cleared.
        val raw = prefs.getString(KEY, null) ?: return emptyMap()
        return try {
            json.decodeFromString(
                MapSerializer(String.serializer(), PersistedCookie.serializer()),
                raw,
            )
        } catch (t: Throwable) {
            // Unreadable stored data is treated as empty.
            emptyMap()
        }
    }

    private fun write(map: Map<String, PersistedCookie>) {
        // apply() updates the in-memory prefs at once, so the next read sees this map before the
        // disk write completes.
        prefs.edit().putString(KEY, json.encodeToString(
            MapSerializer(String.serializer(), PersistedCookie.serializer()),
            map,
        )).apply()
    }

    companion object {
        private const val FILE_NAME = "dorronex_water_cookies"
        private const val KEY = "cookies"
        private const val MASTER_KEY_ALIAS = "_androidx_security_master_key_"
        const val SESSION_COOKIE = "water_session"
    }
}
