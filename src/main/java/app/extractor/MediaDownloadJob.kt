/*
 * Downloads one media URL with a blocking OkHttp call and writes the bytes into the public
 * Downloads area. The name comes from the last URL path segment, or from the base name and 1-based
 * index when that segment is blank. Either way it passes through fileNameWithExtension with the
 * content type. On Android Q and later the file is written through MediaStore, and on earlier
 * versions it is written directly to disk.
 */
package app.extractor

import android.content.ContentValues
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import java.io.File
import java.io.FileOutputStream
import java.net.URI

import okhttp3.Request

// Returns the saved file name, or an empty string when nothing was saved.
suspend fun ExtractorFragment.mediaDownloadJob(
    url: String,
    folder: String,
    baseName: String,
    index: Int,
): String {
    val context = requireContext()
    val fallback = ExtractorFragment.fileNameFor(baseName, "media_${index + 1}")
    // execute blocks the calling thread, and its network exceptions are not caught in this
    // function.
    val response = client.value.newCall(
        Request.Builder()
            .url(url)
            .get()
            .header("User-Agent", "Mozilla/5.0 (Android) WebTest/1.0")
            .build(),
    ).execute()

    // use closes the response on every return path, including the early empty returns.
    response.use { httpResponse ->
        if (!httpResponse.isSuccessful) {
            return ""
        }

        // Parameters after ";" are dropped, so "image/png; charset=x" gives "image/png", and a
        // missing header gives an empty string.
        val contentType = httpResponse.header("Content-Type").orEmpty().substringBefore(";").trim()
        val bytes = httpResponse.body?.bytes() ?: return ""
        // A URL that URI cannot parse yields an empty path, which leads to the fallback name.
        val path = runCatching { URI(url).path.orEmpty() }.getOrDefault("")
        val remoteName = path.substringAfterLast('/').substringBefore('?').trim()
        val finalName = if (remoteName.isNotBlank()) {
            ExtractorFragment.fileNameWithExtension(remoteName, contentType)
        } else {
            ExtractorFragment.fileNameWithExtension(fallback, contentType)
        }

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, finalName)
                // A blank content type is stored as application/octet-stream.
                put(MediaStore.MediaColumns.MIME_TYPE, contentType.ifBlank { "application/octet-stream" })
                put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
            }

            val resolver = context.contentResolver
            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return ""

            // If the output stream cannot be opened, the result is an empty string.
            resolver.openOutputStream(uri)?.use { output ->
                output.write(bytes)
                output.flush()
                finalName
            } ?: ""
        } else {
            val downloadsDirectory = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS,
            )
            // Strips a leading Download prefix and any slashes from folder, so "Download/App/"
            // becomes "App". A blank remainder means the Downloads directory itself.
            val targetDirectory = File(
                downloadsDirectory,
                folder.removePrefix(Environment.DIRECTORY_DOWNLOADS).trim('/').takeIf { it.isNotBlank() }.orEmpty(),
            )
            if (!targetDirectory.exists()) {
                targetDirectory.mkdirs()
            }

            FileOutputStream(File(targetDirectory, finalName)).use { output ->
                output.write(bytes)
                output.flush()
                finalName
            }
        }
    }
}
