package fyi.xoplabs.transferatu

import android.app.NotificationManager
import java.io.DataInputStream
import java.net.Socket
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Comanda de pornire din README: aplicația pornită din launcher, cu lista de chat-uri. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun startsFromLauncher() {
        val a = launch().get()
        assertEquals("Transferatu", a.title)
        assertNotNull(app.getSharedPreferences("transferatu", 0).getString("device", null))
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("msgs"))
        assertNotNull(nsd.getDiscoveryListeners(TYPE))
        // serverul LAN înregistrat în NSD răspunde la salut cu cheia lui publică
        Socket("127.0.0.1", ownPort()).use { s ->
            s.getOutputStream().write(MAGIC + Crypto.x963(Crypto.ecKeyPair()))
            DataInputStream(s.getInputStream()).readFully(ByteArray(65))
        }
        println("Transferatu pornit: ${a.title}, chat-uri ${texts(a)}, relay ${Engine.relay}")
    }
}
