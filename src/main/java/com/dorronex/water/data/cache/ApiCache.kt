package com.dorronex.water.data.cache

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import timber.log.Timber

/**
 * Tiny on-disk JSON cache holding the last-known response per key.
 *
 * Entries are stored as `filesDir/api_cache/<key>.json`. Reads that fail (missing
 * or corrupt file) simply return null; a corrupt file is deleted.
 */
@Singleton
class ApiCache @Inject constructor(
    @ApplicationContext context: Context,
    private val json: Json,
) {
    private val dir: File = File(context.filesDir, "api_cache")

    /**
     * Characters other than letters, digits, '_' and '-' become '_', so keys "a/b" and "a.b" both
     * map to "a_b.json" and share one entry.
     */
    private fun file(key: String): File =
        File(dir, key.replace(Regex("[^A-Za-z0-9_-]"), "_") + ".json")

    suspend fun <T> read(key: String, serializer: KSerializer<T>): T? = withContext(Dispatchers.IO) {
        val f = file(key)
        if (!f.exists()) return@withContext null
        runCatching { json.decodeFromString(serializer, f.readText()) }
            .onFailure {
                Timber.w(it, "cache read failed for %s", key)
                // Deleting the undecodable file makes later reads return null at the exists check.
                f.delete()
            }
            .getOrNull()
    }

    suspend fun <T> write(key: String, serializer: KSerializer<T>, value: T): Unit =
        withContext(Dispatchers.IO) {
            runCatching {
                dir.mkdirs()
                val target = file(key)
                // The target is only ever replaced by rename, never written in place, so a read
                // sees a complete file.
                val tmp = File(dir, target.name + ".tmp")
                tmp.writeText(json.encodeToString(serializer, value))
                // Replace via rename; if that fails, delete the old file and rename again.
                if (!tmp.renameTo(target)) {
                    target.delete()
                    tmp.renameTo(target)
                }
            }.onFailure { Timber.w(it, "cache write failed for %s", key) }
        }

    /**
     * The next write recreates the directory through mkdirs.
     */
    suspend fun clear(): Unit = withContext(Dispatchers.IO) {
        dir.deleteRecursively()
    }
}
