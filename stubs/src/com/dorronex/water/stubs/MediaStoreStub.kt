/*
 * Stand-in for the device's MediaStore (not part of the app). On a phone, the "media" provider
 * keeps the files that apps save to Downloads; the Robolectric host has none, so the tests and the
 * start register this one. It accepts the inserts, writes and updates that saveToDownloads makes
 * and keeps each saved file's bytes, so a test can read back what was downloaded.
 */
package com.dorronex.water.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

/** The Downloads collection of the device's MediaStore, backed by files in a temp folder. */
class MediaStoreStub : ContentProvider() {
    /** One saved file: its display name, MIME type, pending flag and bytes on disk. */
    data class Download(val id: Long, val name: String, val mime: String, var pending: Boolean, val file: File) {
        val bytes: ByteArray get() = file.readBytes()
    }

    private val dir: File by lazy { File(checkNotNull(context).cacheDir, "media-store-stub").apply { mkdirs() } }

    /** Everything saved so far, in order. */
    val downloads = mutableListOf<Download>()

    override fun onCreate(): Boolean = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = downloads.size + 1L
        val name = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "download-$id"
        downloads += Download(
            id = id,
            name = name,
            mime = values?.getAsString(MediaStore.MediaColumns.MIME_TYPE) ?: "application/octet-stream",
            pending = values?.getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 1,
            file = File(dir, "$id-$name"),
        )
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(find(uri).file, ParcelFileDescriptor.parseMode(mode))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val d = find(uri)
        values?.getAsInteger(MediaStore.MediaColumns.IS_PENDING)?.let { d.pending = it == 1 }
        return 1
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        args: Array<out String>?,
        sortOrder: String?,
    ): Cursor = MatrixCursor(arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME)).apply {
        downloads.forEach { addRow(arrayOf<Any>(it.id, it.name)) }
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int =
        if (downloads.remove(find(uri))) 1 else 0

    override fun getType(uri: Uri): String = find(uri).mime

    private fun find(uri: Uri): Download {
        val id = ContentUris.parseId(uri)
        return downloads.first { it.id == id }
    }
}
