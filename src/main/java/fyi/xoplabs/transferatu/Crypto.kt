package fyi.xoplabs.transferatu

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Deschide fiecare conexiune LAN. */
val MAGIC = "TRF1".toByteArray()

object Crypto {
    const val CHUNK = 1_048_576
    const val OVERHEAD = 28 // nonce 12 + tag 16
    private val rng = SecureRandom()

    fun random(n: Int) = ByteArray(n).also { rng.nextBytes(it) }
    fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    fun b64u(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    fun unb64u(s: String): ByteArray = Base64.getUrlDecoder().decode(s)

    /** Id-ul public al canalului — singurul lucru pe care îl vede relay-ul; cheia nu se poate deduce din el. */
    fun channelId(key: ByteArray) = hex(MessageDigest.getInstance("SHA-256").digest(key))

    // --- AES-256-GCM: nonce proaspăt în față, tag la coadă ---

    fun seal(key: ByteArray, data: ByteArray) = seal(key, data, 0, data.size)

    fun seal(key: ByteArray, buf: ByteArray, off: Int, n: Int): ByteArray {
        val iv = random(12)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        return iv + c.doFinal(buf, off, n)
    }

    /** Aruncă la cheie greșită sau octeți modificați. */
    fun open(key: ByteArray, sealed: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, sealed, 0, 12))
        return c.doFinal(sealed, 12, sealed.size - 12)
    }

    /** Mărimea pe fir a unui fișier sigilat pe bucăți de 1 MiB (un fișier gol tot se sigilează o dată). */
    fun encSize(size: Long) = size + OVERHEAD * maxOf(1L, (size + CHUNK - 1) / CHUNK)

    /** Citește până la want octeți; -1 doar la sfârșit de flux fără nimic citit. */
    fun readFull(ins: InputStream, buf: ByteArray, want: Int): Int {
        var got = 0
        while (got < want) {
            val n = ins.read(buf, got, want - got)
            if (n < 0) return if (got == 0) -1 else got
            got += n
        }
        return got
    }

    // --- LAN: ECDH P-256, cheie de sesiune pe conexiune ---

    fun ecKeyPair(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    /** Cheia publică drept punct necomprimat: 0x04 ‖ X ‖ Y (65 de octeți). */
    fun x963(keys: KeyPair): ByteArray {
        val w = (keys.public as ECPublicKey).w
        return byteArrayOf(4) + fixed32(w.affineX) + fixed32(w.affineY)
    }

    private fun fixed32(v: BigInteger) = v.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }

    fun lanKey(keys: KeyPair, peerPub: ByteArray): ByteArray {
        val point = ECPoint(BigInteger(1, peerPub.copyOfRange(1, 33)), BigInteger(1, peerPub.copyOfRange(33, 65)))
        val pub = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, (keys.public as ECPublicKey).params))
        val secret = KeyAgreement.getInstance("ECDH").apply { init(keys.private); doPhase(pub, true) }.generateSecret()
        return MessageDigest.getInstance("SHA-256").digest(secret)
    }

    /** Un cadru: lungimea (Int) + bucata sigilată. */
    fun writeFrame(out: DataOutputStream, key: ByteArray, buf: ByteArray, n: Int = buf.size) {
        val s = seal(key, buf, 0, n)
        out.writeInt(s.size)
        out.write(s)
    }

    fun readFrame(ins: DataInputStream, key: ByteArray): ByteArray =
        open(key, ByteArray(ins.readInt()).also { ins.readFully(it) })
}
