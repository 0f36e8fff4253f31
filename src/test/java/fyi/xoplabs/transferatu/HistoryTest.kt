package fyi.xoplabs.transferatu

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Istoricul scris înainte de pornire, cum l-a lăsat o pornire anterioară. */
@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @Test fun historyAndChannelsComeBackAtStart() {
        val ch = Channel(Crypto.random(32), "Vechi").apply { after = 2 }
        val files = app.filesDir
        File(files, "history.json").writeText(JSONArray().put(Msg("Android · Alt", false, "film.mkv", 10).toJson()).toString())
        File(files, "channels.json").writeText(JSONArray().put(ch.toJson()).toString())
        for (t in listOf("m1", "m2", "m3")) post(ch, JSONObject().put("dev", "alt").put("text", t))
        val a = launch().get()
        assertEquals(Msg.State.FAILED, Engine.msgs.single { it.name == "film.mkv" }.state)
        until { Engine.msgs.any { it.text != null } }
        assertEquals(listOf("m3"), Engine.msgs.mapNotNull { it.text })
        assertEquals(listOf("Vechi · 1 necitite", "Alt"), texts(a))
        until { "\"after\":3" in File(files, "channels.json").readText() }
    }
}
