// Stand-in pentru furnizorul MediaStore al Android-ului (autoritatea "media"), care sub Robolectric lipsește.
// Ține rândurile în memorie și fișierele sub Environment.getExternalStorageDirectory()/RELATIVE_PATH/DISPLAY_NAME.
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File

class MediaStub : ContentProvider() {
    class Row(val name: String, val path: String, val file: File, var pending: Int)

    private val rows = HashMap<Long, Row>()
    private var next = 1L

    override fun onCreate() = true

    @Synchronized
    override fun insert(uri: Uri, v: ContentValues?): Uri {
        val name = v?.getAsString(MediaColumns.DISPLAY_NAME) ?: "fisier"
        val path = v?.getAsString(MediaColumns.RELATIVE_PATH) ?: "Download"
        val file = File(File(Environment.getExternalStorageDirectory(), path), name)
        file.parentFile!!.mkdirs()
        file.writeBytes(ByteArray(0))
        val id = next++
        rows[id] = Row(name, path, file, v?.getAsInteger(MediaColumns.IS_PENDING) ?: 0)
        return ContentUris.withAppendedId(uri, id)
    }

    @Synchronized
    private fun row(uri: Uri) = runCatching { rows[ContentUris.parseId(uri)] }.getOrNull()

    /** DISPLAY_NAME, SIZE, RELATIVE_PATH și IS_PENDING; alte coloane ies null. */
    override fun query(uri: Uri, projection: Array<String>?, sel: String?, args: Array<String>?, order: String?): Cursor {
        val cols = projection ?: arrayOf(MediaColumns.DISPLAY_NAME, MediaColumns.SIZE)
        return MatrixCursor(cols).apply {
            val r = row(uri) ?: return@apply
            addRow(cols.map {
                when (it) {
                    MediaColumns.DISPLAY_NAME -> r.name
                    MediaColumns.SIZE -> r.file.length()
                    MediaColumns.RELATIVE_PATH -> r.path
                    MediaColumns.IS_PENDING -> r.pending
                    else -> null
                }
            })
        }
    }

    override fun update(uri: Uri, v: ContentValues?, sel: String?, args: Array<String>?): Int {
        val r = row(uri) ?: return 0
        v?.getAsInteger(MediaColumns.IS_PENDING)?.let { r.pending = it }
        return 1
    }

    @Synchronized
    override fun delete(uri: Uri, sel: String?, args: Array<String>?): Int {
        val r = rows.remove(runCatching { ContentUris.parseId(uri) }.getOrNull()) ?: return 0
        r.file.delete()
        return 1
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(row(uri)?.file ?: throw java.io.FileNotFoundException("$uri"),
            ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String? = null
}
