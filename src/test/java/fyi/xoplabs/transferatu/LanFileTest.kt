package fyi.xoplabs.transferatu

import android.net.Uri
import android.provider.MediaStore.MediaColumns
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanFileTest {
    @Test fun pickedFilesAreSavedUnderDownloadTransferatu() {
        val a = launch().get()
        peer("Android · Alt")
        row(a, "Alt").performClick()
        val big = Crypto.random(Crypto.CHUNK + 100)
        val note = "notă".toByteArray()
        pick(a, file("poza.bin", big), file("sub/..notă.txt", note),
            Uri.parse("content://media/external/downloads/999")) // fără mărime
        until { Engine.msgs.count { it.state != Msg.State.RUNNING } == 5 }
        val resolver = app.contentResolver
        val saved = Engine.msgs.filter { it.incoming }.associate { m ->
            resolver.query(m.uri!!, arrayOf(MediaColumns.DISPLAY_NAME, MediaColumns.RELATIVE_PATH, MediaColumns.IS_PENDING),
                null, null, null)!!.use {
                it.moveToFirst()
                assertEquals("Download/Transferatu", it.getString(1))
                assertEquals(0, it.getInt(2))
                it.getString(0) to resolver.openInputStream(m.uri!!)!!.readBytes()
            }
        }
        assertEquals(setOf("poza.bin", "notă.txt"), saved.keys)
        assertArrayEquals(big, saved["poza.bin"])
        assertArrayEquals(note, saved["notă.txt"])
        assertEquals(Msg.State.FAILED, Engine.msgs.single { it.name == "fisier" }.state)
    }
}
