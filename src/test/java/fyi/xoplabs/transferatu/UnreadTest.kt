package fyi.xoplabs.transferatu

import android.app.Notification
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Mesajele vin prin LAN de la aplicația însăși, în chat-ul numit după ea. */
@RunWith(RobolectricTestRunner::class)
class UnreadTest {
    @Test fun unreadAndNotificationsFollowTheOpenChat() {
        val c = launch()
        val a = c.get()
        peer("Android · Alt")
        Engine.sendText("Android · Alt", "unu")
        until { "robolectric · 1 necitite" in texts(a) }
        Engine.sendText("Android · Alt", "doi")
        until { "robolectric · 2 necitite" in texts(a) }
        val n = notifications.allNotifications.single()
        assertEquals(2, n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.size)
        c.newIntent(shadowOf(n.contentIntent).savedIntent)
        assertEquals("robolectric", a.title)
        assertEquals(0, Engine.unread(Engine.myName))
        assertEquals(0, notifications.size())
        Engine.sendText("Android · Alt", "trei")
        until { "trei" in texts(a) }
        assertEquals(0, notifications.size())
    }
}
