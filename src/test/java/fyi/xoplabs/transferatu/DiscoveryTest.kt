package fyi.xoplabs.transferatu

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {
    @Test fun foundPeersShowOnlineOneAtATimeAndLostOnesGo() {
        val a = launch().get()
        val found = nsd.getDiscoveryListeners(TYPE)!!.single()
        found.onServiceFound(service(Engine.myName))
        found.onServiceFound(service("Android · Pixel"))
        found.onServiceFound(service("Android · Nokia"))
        assertNull(nsd.getResolveListeners(service(Engine.myName)))
        assertNull(nsd.getResolveListeners(service("Android · Nokia")))
        nsd.getResolveListeners(service("Android · Pixel"))!!.single()
            .onServiceResolved(service("Android · Pixel", 5000))
        nsd.getResolveListeners(service("Android · Nokia"))!!.single()
            .onServiceResolved(service("Android · Nokia", 5001))
        until { texts(a) == listOf("Pixel · conectat", "Nokia · conectat") }
        found.onServiceLost(service("Android · Pixel"))
        until { texts(a) == listOf("Nokia · conectat") }
    }
}
