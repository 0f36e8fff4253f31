/*
 * Models one chat item, either a text or a file with a size, and keeps its progress, state, read
 * flag, Uri and View. It round-trips through JSON, and fromJson falls back to the "peer" key for
 * chat and creates a fresh id when none is stored.
 */
package fyi.xoplabs.transferatu

import android.net.Uri
import android.view.View
import org.json.JSONObject
import java.util.UUID

class Msg(
    val chat: String,
    val incoming: Boolean,
    val name: String,
    val size: Long,
    val text: String? = null,
    val time: Long = System.currentTimeMillis(),
    val id: String = UUID.randomUUID().toString(),
    val sender: String? = null,
    val sys: Boolean = false
) {
    enum class State { RUNNING, OK, FAILED }
    @Volatile var done = 0L
    /**
     * Only incoming text starts OK; outgoing items and file items start RUNNING.
     */
    @Volatile var state: State = if (text == null || !incoming) State.RUNNING else State.OK
    /**
     * Outgoing and system items start out read.
     */
    var read: Boolean = !incoming || sys
    var uri: Uri? = null
    var view: View? = null

    fun toJson(): JSONObject = JSONObject()
        .put("chat", chat).put("in", incoming).put("name", name).put("size", size)
        .put("time", time).put("id", id).put("state", state.name).put("read", read).put("sys", sys)
        .apply {
            // Null optionals are left out, not written as JSON null.
            text?.let { put("text", it) }
            uri?.let { put("uri", it.toString()) }
            sender?.let { put("sender", it) }
        }

    companion object {
        /**
         * Throws if "in", "name", "size", "time" or "state" is missing, or if the state name is
         * unknown.
         */
        fun fromJson(o: JSONObject): Msg {
            val m = Msg(
                chat = o.optString("chat", o.optString("peer")),
                incoming = o.getBoolean("in"),
                name = o.getString("name"),
                size = o.getLong("size"),
                text = if (o.has("text")) o.getString("text") else null,
                time = o.getLong("time"),
                id = o.optString("id", UUID.randomUUID().toString()),
                sender = if (o.has("sender")) o.getString("sender") else null,
                sys = o.optBoolean("sys", false)
            )
            // An item saved while still running is restored as failed.
            val st = State.valueOf(o.getString("state"))
            m.state = if (st == State.RUNNING) State.FAILED else st
            // A finished item shows full progress, so size 500 gives done 500.
            if (m.state == State.OK) m.done = m.size
            m.uri = if (o.has("uri")) Uri.parse(o.getString("uri")) else null
            // Entries without "read" load as read.
            m.read = o.optBoolean("read", true)
            return m
        }
    }
}
