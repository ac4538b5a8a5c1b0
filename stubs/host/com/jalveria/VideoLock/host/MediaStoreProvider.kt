// Stand-in for the device's media store (the "media" authority), which Robolectric lacks: it indexes
// the video and image files present under external storage and answers the app's queries and deletes.
package com.jalveria.VideoLock.host

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import java.io.File

/**
 * Like the media scanner, each query first adds a row for every video or image file under external
 * storage that has none (hidden folders and those with .nomedia are skipped). Rows leave only by
 * delete(), so a row outlives its file until the app deletes it. Supported: the video and image
 * tables and one row of them by its id (as a picker hands it), with no selection, sorted by
 * "datetaken DESC" or unsorted; delete by "_data=?".
 */
class MediaStoreProvider : ContentProvider() {
    private class Row(val id: Long, val data: String, val bucket: String, val taken: Long, val video: Boolean)

    private val rows = LinkedHashMap<String, Row>()
    private var nextId = 1L

    override fun onCreate() = true

    private fun scan(dir: File) {
        if (File(dir, ".nomedia").exists()) return
        for (f in dir.listFiles().orEmpty()) {
            if (f.name.startsWith(".")) continue
            if (f.isDirectory) { scan(f); continue }
            val ext = f.extension.lowercase()
            val video = ext in VIDEO
            if ((video || ext in IMAGE) && f.absolutePath !in rows)
                rows[f.absolutePath] = Row(nextId++, f.absolutePath, f.parentFile!!.name, f.lastModified(), video)
        }
    }

    /** Which rows a uri names: true for videos, false for images, null for all files. */
    private fun table(uri: Uri): Boolean? = when (uri.path) {
        "/external/video/media" -> true
        "/external/images/media" -> false
        "/external/file" -> null
        else -> throw IllegalArgumentException("Unsupported uri $uri")
    }

    @Synchronized
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val id = uri.lastPathSegment?.toLongOrNull()
        val video = table(if (id == null) uri else uri.buildUpon().path(uri.path!!.substringBeforeLast('/')).build())
        require(selection == null) { "Unsupported selection $selection" }
        scan(Environment.getExternalStorageDirectory())
        var list = rows.values.filter { (video == null || it.video == video) && (id == null || it.id == id) }
        list = when (sort?.trim()?.lowercase()) {
            null -> list
            "datetaken desc" -> list.sortedByDescending { it.taken }
            else -> throw IllegalArgumentException("Unsupported sort $sort")
        }
        val columns = projection ?: arrayOf("_id", "_data", "bucket_display_name", "datetaken")
        val cursor = MatrixCursor(columns)
        for (row in list) cursor.addRow(columns.map { column ->
            when (column) {
                "_id" -> row.id
                "_data" -> row.data
                "bucket_display_name" -> row.bucket
                "datetaken" -> row.taken
                else -> throw IllegalArgumentException("Unsupported column $column")
            }
        })
        return cursor
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val video = table(uri)
        require(selection?.replace(" ", "") == "_data=?" && args?.size == 1) { "Unsupported selection $selection" }
        val row = rows[args!![0]]?.takeIf { video == null || it.video == video } ?: return 0
        rows.remove(row.data)
        return 1
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("insert")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        throw UnsupportedOperationException("update")

    private companion object {
        val VIDEO = setOf("mp4", "3gp", "mkv", "webm", "avi", "mov", "m4v")
        val IMAGE = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic")
    }
}
