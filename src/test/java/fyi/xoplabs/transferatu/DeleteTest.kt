package fyi.xoplabs.transferatu

import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeleteTest {
    @Test fun deletingRemovesFilesChatsAndStopsPolling() {
        val a = launch().get()
        peer("Android · Alt")
        Engine.sendText("Android · Alt", "hei")
        Engine.sendFiles(listOf(file("x.txt", "abc".toByteArray())), "Android · Alt")
        until { Engine.msgs.count { it.incoming && it.state == Msg.State.OK } == 2 }
        val got = Engine.msgs.single { it.incoming && it.uri != null }
        row(a, "robolectric").performClick()
        row(a, "📎 x.txt").performLongClick()
        confirm()
        until { app.contentResolver.query(got.uri!!, null, null, null, null)!!.count == 0 }
        assertEquals(listOf("hei"), texts(a))
        a.onBackPressed()
        row(a, "robolectric").performLongClick()
        confirm()
        assertEquals(listOf("Alt · conectat"), texts(a))

        val ch = Engine.createChannel("Club")
        row(a, "Club").performLongClick()
        confirm()
        post(ch, JSONObject().put("dev", "alt").put("text", "mai e cineva?"))
        until { Thread.getAllStackTraces().keys.none { it.name == "poll-${ch.cid}" } }
        assertFalse(ch.chat in Engine.chats())
    }
}
