package fyi.xoplabs.transferatu

import org.json.JSONObject

/** Un canal de grup: cheia îl deschide, relay-ul vede doar cid-ul. */
class Channel(val key: ByteArray, val name: String) {
    val cid = Crypto.channelId(key)
    val chat = "ch:$cid"
    @Volatile var alive = true
    /** Ultimul seq citit de pe relay. */
    @Volatile var after = 0L

    /** Linkul de invitație (…#cheie.nume): fragmentul nu pleacă niciodată spre server. */
    val link get() = "${Engine.relay}/#${Crypto.b64u(key)}.${Crypto.b64u(name.toByteArray())}"

    fun toJson(): JSONObject =
        JSONObject().put("key", Crypto.b64u(key)).put("name", name).put("after", after)

    companion object {
        fun fromJson(o: JSONObject) =
            Channel(Crypto.unb64u(o.getString("key")), o.getString("name")).apply { after = o.optLong("after") }
    }
}
