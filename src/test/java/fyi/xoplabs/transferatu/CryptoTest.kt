package fyi.xoplabs.transferatu

import java.io.ByteArrayInputStream
import org.junit.Assert.*
import org.junit.Test

class CryptoTest {
    private val key = Crypto.random(32)

    @Test fun sealedOpensOnlyWithItsKeyAndUnchanged() {
        val s = Crypto.seal(key, "salut".toByteArray())
        assertEquals("salut", String(Crypto.open(key, s)))
        assertThrows(Exception::class.java) { Crypto.open(Crypto.random(32), s) }
        s[20] = (s[20] + 1).toByte()
        assertThrows(Exception::class.java) { Crypto.open(key, s) }
    }

    /** Atâția octeți sigilează bucla de upload (1 MiB pe bucată, măcar o dată). */
    @Test fun encSizeIsWhatTheUploadSeals() {
        for (size in listOf(0L, 1_048_576L, 1_048_577L)) {
            var left = size
            var sealed = 0L
            do {
                val n = minOf(left, 1_048_576L).toInt()
                sealed += Crypto.seal(key, ByteArray(n)).size
                left -= n
            } while (left > 0)
            assertEquals(sealed, Crypto.encSize(size))
        }
    }

    @Test fun lanKeyIsTheSameAtBothEnds() {
        val a = Crypto.ecKeyPair()
        val b = Crypto.ecKeyPair()
        assertEquals(65, Crypto.x963(a).size)
        assertArrayEquals(Crypto.lanKey(a, Crypto.x963(b)), Crypto.lanKey(b, Crypto.x963(a)))
    }

    @Test fun readFullStopsAtEndOfStream() {
        val ins = ByteArrayInputStream(ByteArray(5))
        val buf = ByteArray(8)
        assertEquals(0, Crypto.readFull(ins, buf, 0))
        assertEquals(5, Crypto.readFull(ins, buf, 8))
        assertEquals(-1, Crypto.readFull(ins, buf, 8))
    }
}
