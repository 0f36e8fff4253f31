package fyi.xoplabs.transferatu

import java.net.ServerSocket
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Celălalt telefon e chiar serverul aplicației, găsit prin NSD la 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class LanTextTest {
    @Test fun textReachesThePeerOrFails() {
        val a = launch().get()
        peer("Android · Alt")
        row(a, "Alt").performClick()
        type(a, "salut")
        until { "salut ✓" in texts(a) && Engine.msgs.any { it.incoming } }
        assertEquals(Engine.myName, Engine.msgs.single { it.incoming && it.text == "salut" }.chat)
        assertNotNull(notifications.getNotification(Engine.myName.hashCode()))

        a.onBackPressed()
        peer("Android · Dus", ServerSocket(0).use { it.localPort })
        row(a, "Dus").performClick()
        type(a, "ești?")
        until { "ești? · eșuat" in texts(a) }
    }
}
