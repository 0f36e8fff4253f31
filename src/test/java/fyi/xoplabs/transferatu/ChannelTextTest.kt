package fyi.xoplabs.transferatu

import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelTextTest {
    @Test fun textTravelsSealedBothWaysWithoutOwnEchoes() {
        val a = launch().get()
        val ch = Engine.createChannel("Echipa")
        row(a, "Echipa").performClick()
        type(a, "bună")
        until { "bună ✓" in texts(a) }
        assertEquals("bună", sent(ch).single().getString("text"))
        post(ch, JSONObject().put("dev", Engine.deviceId).put("text", "ecou"))
        post(ch, JSONObject().put("dev", "alt").put("text", "salut"))
        until { "Pixel\nsalut" in texts(a) }
        assertFalse(texts(a).any { "ecou" in it })
    }
}
