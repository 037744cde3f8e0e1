// Stand-in of the device's media store (MediaStore.Downloads) for the start command and the tests
// under Robolectric, whose own media store keeps nothing that is written. Each file the app saves
// goes to <folder>/<RELATIVE_PATH>/<DISPLAY_NAME> on disk; <folder> is the setting
// -Dwebtest.downloads (default target/downloads). A name already taken gets " (n)" before its
// extension, as the media store does.
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream

class MediaStoreStandIn : ContentProvider() {
    private val files = mutableListOf<File>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val name = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "file"
        val folder = File(root(), values?.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).orEmpty()).apply { mkdirs() }
        var file = File(folder, name)
        var n = 1
        while (file.exists()) file = File(folder, "${name.substringBeforeLast('.')} (${n++})" +
            (if ('.' in name) "." + name.substringAfterLast('.') else ""))
        file.createNewFile()
        files += file
        val item = ContentUris.withAppendedId(uri, files.size.toLong())
        shadowOf(context!!.contentResolver).registerOutputStreamSupplier(item) { FileOutputStream(file) }
        return item
    }

    /**
     * query always answers null, update and delete change nothing and return 0, and getType gives
     * null, unlike the Android media store, which can list, update and delete the items it has
     * inserted.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun getType(uri: Uri): String? = null

    companion object {
        fun root() = File(System.getProperty("webtest.downloads") ?: "target/downloads")

        /** Registers the stand-in as the "media" provider of the running app. */
        fun register() {
            Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        }
    }
}
