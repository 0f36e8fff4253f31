package fyi.xoplabs.transferatu

import android.content.ContentUris
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelFileTest {
    @Test fun fileTravelsSealedInChunksAndAMissingOneFails() {
        val a = launch().get()
        val ch = Engine.createChannel("Echipa")
        row(a, "Echipa").performClick()
        val bytes = Crypto.random(Crypto.CHUNK + 7)
        pick(a, file("date.bin", bytes))
        until { sent(ch).isNotEmpty() }
        val file = sent(ch).single().getJSONObject("file")
        assertEquals(Crypto.encSize(bytes.size.toLong()), relay.file(ch.cid, file.getString("fid")).size.toLong())
        // un alt telefon anunță același fișier, apoi unul pe care relay-ul nu-l mai are
        val again = JSONObject().put("dev", "alt").put("file", file)
        post(ch, again)
        post(ch, JSONObject().put("dev", "alt").put("file", JSONObject(file.toString()).put("fid", "00")))
        until { Engine.msgs.count { it.incoming && it.state != Msg.State.RUNNING } == 2 }
        val (ok, failed) = Engine.msgs.filter { it.incoming }.partition { it.state == Msg.State.OK }
        assertArrayEquals(bytes, app.contentResolver.openInputStream(ok.single().uri!!)!!.readBytes())
        assertEquals(Msg.State.FAILED, failed.single().state)
        // relay-ul îl livrează din nou: nu se mai descarcă; rândurile din Downloads rămân sursa și descărcarea
        relay.post(ch.cid, Crypto.seal(ch.key, again.toString().toByteArray()))
        until { ch.after == 4L }
        Thread.sleep(500)
        assertEquals(3, ContentUris.parseId(file("nou", byteArrayOf())))
    }
}
