package fyi.xoplabs.transferatu

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class JoinChannelTest {
    @Test fun validLinkJoinsOnceAndBadKeyIsRefused() {
        val a = launch().get()
        val ch = Channel(Crypto.random(32), "Prieteni")
        shadowOf(a).clickMenuItem(2)
        confirm(ch.link)
        assertEquals("Prieteni", a.title)
        until { sent(ch).isNotEmpty() }
        assertEquals("join", sent(ch).single().getString("kind"))
        a.onBackPressed()
        shadowOf(a).clickMenuItem(2)
        confirm(ch.link)
        assertEquals(ch.chat, Engine.channels.single().chat)
        a.onBackPressed()
        shadowOf(a).clickMenuItem(2)
        confirm(Channel(Crypto.random(16), "Scurt").link)
        assertEquals("Link de canal invalid", ShadowToast.getTextOfLatestToast())
        assertEquals("Transferatu", a.title)
    }
}
