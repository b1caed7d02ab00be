package ua.brilelia.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File

object RealPathUtils {

    /**
     * A file path for a picked file: a file URI's own path, the media store's path of a content
     * URI, or else a copy of the content in the app's files.
     */
    fun getRealPath(context: Context, uri: Uri): String {
        if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.path!!
        val resolver = context.contentResolver
        column(context, uri, MediaStore.MediaColumns.DATA)?.takeIf { File(it).canRead() }?.let { return it }
        val name = column(context, uri, OpenableColumns.DISPLAY_NAME) ?: uri.lastPathSegment ?: "custom_sound"
        val copy = File(File(context.filesDir, "sounds").apply { mkdirs() }, File(name).name)
        resolver.openInputStream(uri)!!.use { input -> copy.outputStream().use { input.copyTo(it) } }
        return copy.absolutePath
    }

    private fun column(context: Context, uri: Uri, column: String): String? = runCatching {
        context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(cursor.getColumnIndexOrThrow(column)) else null
        }
    }.getOrNull()
}
