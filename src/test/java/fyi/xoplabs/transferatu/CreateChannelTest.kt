package fyi.xoplabs.transferatu

import android.content.Intent
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CreateChannelTest {
    @Test fun createdChannelOpensAndItsLinkJoinsIt() {
        val a = launch().get()
        shadowOf(a).clickMenuItem(1)
        confirm("Familie")
        assertEquals("Familie", a.title)
        shadowOf(a).clickMenuItem(3)
        val link = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getStringExtra(Intent.EXTRA_TEXT)!!
        val ch = Engine.channels.single()
        Engine.deleteChat(ch.chat)
        assertEquals(ch.chat, Engine.joinLink(link)) // aceeași cheie
        assertEquals("Familie", Engine.title(ch.chat))
        a.onBackPressed()
        shadowOf(a).clickMenuItem(1)
        confirm(" ")
        assertEquals("Canal", a.title)
    }
}
