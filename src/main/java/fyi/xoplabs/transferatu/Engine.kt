/*
 * Runs a peer-to-peer chat and file transfer engine as a single process-wide object. LAN peers are
 * found through NSD and reached over raw sockets, and channels go through an HTTP relay using
 * long-poll reads. Background threads do the network work, while every change to the message list
 * passes through add and finish, which post to the main thread, save, and call the Listener. start
 * must run once before anything else, because it sets up app, deviceId, the history and the
 * server. Metadata is saved as JSON snapshots, and a single-threaded executor writes them in
 * order.
 */
package fyi.xoplabs.transferatu

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

object Engine {
    /**
     * Main-thread handler; add, finish, discovery changes and throttled progress repaints are all
     * posted here, so listener callbacks run on the UI thread.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Cached pool for blocking network work, such as sends, relay posts, downloads and LAN
     * connections that have been accepted.
     */
    private val io = Executors.newCachedThreadPool()
    private val disk = Executors.newSingleThreadExecutor() // salvările se scriu în ordinea în care s-au făcut
    private lateinit var app: Context
    private lateinit var nsd: NsdManager
    /**
     * Gets every change; add, finish and the peer updates call it only from the main thread.
     */
    var listener: Listener? = null
    /**
     * Used as the NSD service name and as the "from" field. Once NSD reports the registered name,
     * that name replaces this value, so the self-filters in discovery compare against the name
     * that is actually advertised.
     */
    var myName = "Android · ${Build.MODEL}"
        private set
    /** Adresa relay-ului canalelor (setarea "relay"). */
    var relay = "https://relay.example"
        private set

    /**
     * Keyed by NSD service name, which is also the chat id of a LAN conversation. It is changed
     * only inside posted main-thread blocks.
     */
    val peers = LinkedHashMap<String, Peer>()
    val msgs = mutableListOf<Msg>()
    val channels: MutableList<Channel> = java.util.concurrent.CopyOnWriteArrayList() // citite și de pe firele de trimitere

    /** Chat-ul cu ecranul deschis — mesajele noi se citesc direct. */
    var activeChat: String? = null
    /**
     * A random UUID stored in prefs on first start and reused after that. handleRelay uses it to
     * spot our own relay messages when they come back.
     */
    lateinit var deviceId: String
        private set

    private var started = false
    /**
     * The started flag makes repeated calls do nothing. Order matters here: deviceId and relay
     * must be set before polling, the history loads before the channels are polled, and the server
     * exists before it is advertised.
     */
    fun start(ctx: Context) {
        if (started) return
        started = true
        app = ctx.applicationContext
        val prefs = app.getSharedPreferences("transferatu", Context.MODE_PRIVATE)
        deviceId = prefs.getString("device", null) ?: run {
            val id = UUID.randomUUID().toString()
            prefs.edit().putString("device", id).apply()
            id
        }
        relay = prefs.getString("relay", relay)!!
        nsd = app.getSystemService(Context.NSD_SERVICE) as NsdManager
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Without the multicast lock, Wi-Fi may drop the mDNS packets that NSD discovery depends
        // on. It is not reference-counted and it is never released.
        wifi.createMulticastLock("transferatu").apply { setReferenceCounted(false); acquire() }
        app.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel("msgs", "Mesaje", NotificationManager.IMPORTANCE_HIGH))
        loadHistory()
        startServer()
        nsd.discoverServices("_transferatu._tcp.", NsdManager.PROTOCOL_DNS_SD, discovery)
        // Each saved channel starts its own long-poll thread, which resumes from the after value
        // it had.
        channels.forEach { poll(it) }
    }

    private fun post(r: () -> Unit) {
        ui.post(r)
    }

    /** Chat-ul e un canal? */
    fun isChannel(chat: String?) = chat != null && chat.startsWith("ch:")
    fun channel(chat: String?) = channels.firstOrNull { it.chat == chat }
    /**
     * For channels this uses the channel name. For LAN peers it strips the prefix, so "Android ·
     * Model" becomes "Model". A chat with no " · " stays unchanged.
     */
    fun title(chat: String) = channel(chat)?.name ?: chat.substringAfterLast(" · ", chat)

    /** Pot trimite înspre acest chat? (peer online sau canal) */
    fun canSend(chat: String?) = chat != null && (peers.containsKey(chat) || channel(chat) != null)

    /** Toate chat-urile cunoscute: peers vecini + istoricul + canalele. */
    fun chats(): List<String> =
        (peers.keys + channels.map { it.chat } + msgs.map { it.chat }).distinct()

    // --- istoric persistent (doar metadate) ---

    private val historyFile by lazy { File(app.filesDir, "history.json") }
    private val channelsFile by lazy { File(app.filesDir, "channels.json") }

    /**
     * Each file is read separately inside runCatching. A missing or corrupt file leaves its list
     * empty or partly filled and does not stop startup.
     */
    private fun loadHistory() {
        runCatching {
            val arr = JSONArray(historyFile.readText())
            for (i in 0 until arr.length()) msgs.add(Msg.fromJson(arr.getJSONObject(i)))
        }
        runCatching {
            val arr = JSONArray(channelsFile.readText())
            for (i in 0 until arr.length()) channels.add(Channel.fromJson(arr.getJSONObject(i)))
        }
    }

    /**
     * Both snapshots are built from a single moment, and disk writes them later on its one thread.
     * A slow earlier write therefore can never overwrite a newer snapshot.
     */
    private fun save() {
        // snapshot pe firul curent, scriere în fundal
        val m = JSONArray().also { a -> msgs.forEach { a.put(it.toJson()) } }.toString()
        val c = JSONArray().also { a -> channels.forEach { a.put(it.toJson()) } }.toString()
        disk.execute {
            runCatching {
                historyFile.writeText(m)
                channelsFile.writeText(c)
            }
        }
    }

    /** Mesaje necitite dintr-un chat. */
    fun unread(chat: String) = msgs.count { it.chat == chat && !it.read }

    /** Marchează un chat ca citit și șterge notificarea. */
    fun markRead(chat: String) {
        var changed = false
        for (m in msgs) if (m.chat == chat && !m.read) { m.read = true; changed = true }
        // chat.hashCode() is the same id that notify posts under, so this removes that chat's
        // combined notification.
        app.getSystemService(NotificationManager::class.java).cancel(chat.hashCode())
        if (changed) save()
    }

    /** Șterge mesaje; fișierele primite se șterg și de pe disc. */
    fun delete(items: Collection<Msg>) {
        // Only incoming messages have files this app inserted into Downloads. Files of outgoing
        // messages belong to the user and are left alone.
        val set = items.toSet()
        set.filter { it.incoming }.mapNotNull { it.uri }.forEach { uri ->
            io.execute { runCatching { app.contentResolver.delete(uri, null, null) } }
        }
        msgs.removeAll(set)
        save()
        // Fired once for the whole batch, even if none of the items were in msgs.
        listener?.onRemoved()
    }

    /** Șterge un chat întreg (inclusiv canalul, dacă e canal). */
    fun deleteChat(chat: String) {
        // Setting alive to false ends that channel's poll thread after its current long-poll
        // returns.
        channel(chat)?.let { it.alive = false; channels.remove(it) }
        delete(msgs.filter { it.chat == chat })
    }

    /**
     * Everything runs on the main thread, so the duplicate check and the insertion cannot
     * interleave with another add.
     */
    private fun add(m: Msg, then: () -> Unit = {}) = post {
        if (msgs.any { it.id == m.id }) return@post // idempotent (ecou de canal sau dublură)
        if (m.incoming && activeChat == m.chat) m.read = true // citit la locul lui
        msgs.add(m)
        save()
        listener?.onAdded(m)
        if (m.incoming && !m.read) notify(m)
        then() // doar pentru un mesaj nou
    }

    // progresul vine de pe fire de fundal — actualizările UI se plafonează la ~10/sec
    private val lastPaint = HashMap<Msg, Long>()

    /**
     * Called from transfer threads. A message repaints at most once per 100 ms, but the final byte
     * count always gets through: after a paint at 1000 ms, an update at 1050 ms is skipped unless
     * done has reached size.
     */
    private fun progress(m: Msg, done: Long) {
        m.done = done
        val now = System.currentTimeMillis()
        synchronized(lastPaint) {
            if (now - (lastPaint[m] ?: 0L) < 100 && done < m.size) return
            lastPaint[m] = now
        }
        post { listener?.onUpdated(m) }
    }

    /**
     * finish is also posted to the main thread, so it comes after the add for the same message
     * that was posted earlier.
     */
    private fun finish(m: Msg, ok: Boolean, uri: Uri? = null) = post {
        m.state = if (ok) Msg.State.OK else Msg.State.FAILED
        if (uri != null) m.uri = uri
        if (ok) m.done = m.size
        synchronized(lastPaint) { lastPaint.remove(m) }
        save()
        listener?.onUpdated(m)
    }

    /**
     * It builds one notification per chat from up to the last 6 unread messages. In channels each
     * line is prefixed with the shortened sender name.
     */
    private fun notify(m: Msg) {
        // de la Android 13, notificările cer permisiunea POST_NOTIFICATIONS
        if (Build.VERSION.SDK_INT >= 33 &&
            app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) return
        // o notificare per chat: repostarea aceluiași chat înlocuiește, nu se înmulțește
        val open = PendingIntent.getActivity(app, m.chat.hashCode(),
            Intent(app, MainActivity::class.java).putExtra("chat", m.chat)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val group = isChannel(m.chat)
        // Message m is already in msgs and unread when this runs (add calls notify after
        // inserting), so lines is never empty and lines.last() is safe.
        val lines = msgs.filter { it.chat == m.chat && !it.read }.takeLast(6).map {
            val body = it.text ?: "📎 ${it.name}"
            if (group && it.sender != null) "${it.sender.substringAfterLast(" · ")}: $body" else body
        }
        val notif = Notification.Builder(app, "msgs")
            .setSmallIcon(R.drawable.ic_notif).setColor(0xFF25D366.toInt())
            .setContentTitle(title(m.chat))
            .setContentText(lines.last()) // rezumat deschis, nu „3 mesaje noi”
            .setStyle(Notification.InboxStyle().apply { lines.forEach { addLine(it) } }
                .setSummaryText(if (lines.size > 1) "${lines.size} mesaje noi" else null))
            .setNumber(lines.size)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setContentIntent(open)
            .setAutoCancel(true).build()
        app.getSystemService(NotificationManager::class.java).notify(m.chat.hashCode(), notif)
    }

    // --- trimitere ---

    fun sendText(chat: String, text: String) {
        // The message shows up at once in pending state, and finish moves it to OK or FAILED when
        // the background send is done.
        val m = Msg(chat, incoming = false, name = "", size = 0, text = text)
        add(m)
        // The target is resolved on the caller's thread before the send is queued, and a channel
        // takes priority over a peer with the same id.
        val ch = channel(chat); val peer = peers[chat]
        io.execute {
            val ok = runCatching {
                when {
                    ch != null -> relayPost(ch, envelope(m).put("text", text))
                    // A text goes out as the metadata frame only, with size 0 and an empty body
                    // lambda. The receiver sees "text" and answers with the ack byte at once.
                    peer != null -> lanSend(peer, JSONObject().put("name", "").put("size", 0).put("text", text)) { _, _ -> }
                    else -> false
                }
            }.getOrDefault(false)
            finish(m, ok)
        }
    }

    /** Trimite fișiere, fiecare pe fir și conexiune proprie. */
    fun sendFiles(uris: List<Uri>, chat: String) {
        for (uri in uris) io.execute { sendFile(uri, chat) }
    }

    /**
     * Runs on an io thread. It reads the name and size through OpenableColumns and then streams
     * the file either to the relay or over a LAN socket.
     */
    private fun sendFile(uri: Uri, chat: String) {
        var name = "fisier"
        var size = -1L
        app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                name = c.getString(0) ?: name
                if (!c.isNull(1)) size = c.getLong(1)
            }
        }
        val m = Msg(chat, incoming = false, name = name, size = max(size, 0))
        add(m)
        // An unknown size (-1) cannot be sent, because both protocols announce the length up
        // front. The message is still added with size 0 and then marked failed.
        if (size < 0) { finish(m, false); return }
        val ch = channel(chat); val peer = peers[chat]
        val ok = runCatching {
            when {
                ch != null -> relaySendFile(ch, m, uri)
                peer != null -> lanSend(peer, JSONObject().put("name", name).put("size", size)) { out, key ->
                    app.contentResolver.openInputStream(uri)!!.use { ins ->
                        val buf = ByteArray(Crypto.CHUNK)
                        var sent = 0L
                        // Frames hold at most CHUNK bytes, and the receiver keeps reading frames
                        // until its count reaches the announced size. A source that ends early
                        // throws, and the send is counted as failed.
                        while (sent < size) {
                            val want = minOf(Crypto.CHUNK.toLong(), size - sent).toInt()
                            val n = Crypto.readFull(ins, buf, want)
                            if (n <= 0) throw Exception("fișier scurtat")
                            Crypto.writeFrame(out, key, buf, n)
                            sent += n
                            progress(m, sent)
                        }
                    }
                }
                else -> false
            }
        }.getOrDefault(false)
        finish(m, ok)
    }

    // --- canale ---

    fun createChannel(name: String): Channel {
        // A fresh 32-byte random key; its channel id is derived from it. A blank name becomes
        // "Canal".
        val ch = Channel(Crypto.random(32), name.ifBlank { "Canal" })
        channels.add(ch)
        save()
        poll(ch)
        listener?.onPeers()
        return ch
    }

    /** Importă un link de canal (…#cheie.nume). Întoarce chat-ul canalului. */
    fun joinLink(link: String): String? {
        // The link's fragment is "<key>.<name>", both base64url. The key must decode to exactly 32
        // bytes. A missing or undecodable name falls back to "Canal".
        val frag = link.trim().substringAfter('#')
        if (frag.isBlank()) return null
        val parts = frag.split('.')
        val key = runCatching { Crypto.unb64u(parts[0]) }.getOrNull() ?: return null
        if (key.size != 32) return null
        val name = parts.getOrNull(1)
            ?.let { runCatching { String(Crypto.unb64u(it)) }.getOrNull() } ?: "Canal"
        val cid = Crypto.channelId(key)
        // Joining the same key twice returns the existing chat, so no duplicate channel or poll
        // thread is created.
        channels.firstOrNull { it.cid == cid }?.let { return it.chat }
        val ch = Channel(key, name)
        channels.add(ch)
        save()
        poll(ch)
        // salut de intrare, să vadă și ceilalți cine a venit
        io.execute {
            // The join notice is an envelope with empty text and kind "join". handleRelay on the
            // other devices turns it into an "a intrat în canal" line.
            runCatching { relayPost(ch, envelope(Msg(ch.chat, false, "", 0, "")).put("kind", "join")) }
        }
        listener?.onPeers()
        return ch.chat
    }

    /**
     * dev lets the sender drop its own echo. id lets add drop duplicates. t keeps the sender's
     * original time.
     */
    private fun envelope(m: Msg) = JSONObject()
        .put("id", m.id).put("dev", deviceId).put("from", myName).put("t", m.time)

    private fun http(url: String, method: String = "GET") =
        (URL(url).openConnection() as HttpURLConnection).apply {
            // The read timeout of 45 s is longer than the relay's 25 s long-poll wait, so a quiet
            // poll returns empty and does not time out.
            requestMethod = method; connectTimeout = 15_000; readTimeout = 45_000
        }

    /**
     * The whole JSON object is passed through Crypto.seal with the channel key before it is
     * posted. Only HTTP 200 counts as delivered.
     */
    private fun relayPost(ch: Channel, obj: JSONObject): Boolean {
        val body = Crypto.seal(ch.key, obj.toString().toByteArray())
        val c = http("$relay/api/c/${ch.cid}/m", "POST")
        c.doOutput = true
        c.setFixedLengthStreamingMode(body.size)
        c.outputStream.use { it.write(body) }
        return c.responseCode == 200
    }

    /**
     * Two steps: the data is PUT under a random 16-byte hex fid, then an envelope pointing to that
     * fid is posted. Receivers only hear about the file after the upload has succeeded.
     */
    private fun relaySendFile(ch: Channel, m: Msg, uri: Uri): Boolean {
        val fid = Crypto.hex(Crypto.random(16))
        val c = http("$relay/api/c/${ch.cid}/f/$fid", "PUT")
        c.doOutput = true
        // With fixed-length streaming, the total written must match Crypto.encSize(size) exactly,
        // so the chunking below has to match what encSize assumes.
        c.setFixedLengthStreamingMode(Crypto.encSize(m.size))
        c.outputStream.use { out ->
            app.contentResolver.openInputStream(uri)!!.use { ins ->
                val buf = ByteArray(Crypto.CHUNK)
                var sent = 0L
                // A file of 2.5 CHUNKs goes out as sealed pieces of CHUNK, CHUNK and half a CHUNK.
                // A 0-byte file still writes one sealed empty piece, which matches the do-while in
                // download.
                while (true) {
                    val want = minOf(Crypto.CHUNK.toLong(), m.size - sent).toInt()
                    val n = Crypto.readFull(ins, buf, want)
                    if (n < 0 || (n == 0 && sent < m.size)) throw Exception("fișier scurtat")
                    out.write(Crypto.seal(ch.key, buf, 0, n))
                    sent += n
                    progress(m, sent)
                    if (sent >= m.size) break
                }
            }
        }
        if (c.responseCode != 200) return false
        val obj = envelope(m).put("file",
            JSONObject().put("fid", fid).put("name", m.name).put("size", m.size))
        return relayPost(ch, obj)
    }

    /** Long-poll per canal; lanțul after se salvează pe disc ca să nu se piardă nimic la repornire. */
    private fun poll(ch: Channel) = thread(isDaemon = true, name = "poll-${ch.cid}") {
        var backoff = 1_000L
        while (ch.alive) {
            try {
                val c = http("$relay/api/c/${ch.cid}/m?after=${ch.after}&wait=25")
                val arr = JSONArray(c.inputStream.bufferedReader().readText())
                if (!ch.alive) break // canalul s-a șters cât timp așteptam
                for (i in 0 until arr.length()) {
                    val row = arr.getJSONObject(i)
                    runCatching { handleRelay(ch, row) } // un mesaj corupt nu-i pică tot poll-ul
                    // The cursor advances even when a row fails to handle, so a corrupt row is
                    // skipped for good and not fetched again forever.
                    ch.after = row.getLong("seq")
                }
                // The save is posted to the main thread so it happens after the adds posted for
                // these rows.
                if (arr.length() > 0) post { save() }
                backoff = 1_000
            } catch (e: Exception) {
                Thread.sleep(backoff)
                backoff = minOf(backoff * 2, 30_000)
            }
        }
    }

    /** Decriptează + deschide un mesaj de pe canal. Aruncă dacă payload-ul e corupt sau are cheie greșită. */
    private fun handleRelay(ch: Channel, row: JSONObject) {
        val plain = Crypto.open(ch.key, Base64.decode(row.getString("data"), Base64.DEFAULT))
        val o = JSONObject(String(plain))
        if (o.optString("dev") == deviceId) return // mesajul nostru, înapoi din relay
        val from = o.optString("from", "Necunoscut")
        val t = o.optLong("t", row.getLong("t"))
        val id = o.optString("id", UUID.randomUUID().toString())
        if (o.optString("kind") == "join") {
            add(Msg(ch.chat, true, "", 0, "${from.substringAfterLast(" · ")} a intrat în canal",
                t, id, from, true))
        } else if (o.has("text")) {
            add(Msg(ch.chat, true, "", 0, o.getString("text"), t, id, from))
        } else if (o.has("file")) {
            val f = o.getJSONObject("file")
            val m = Msg(ch.chat, true, f.getString("name"), f.getLong("size"), null, t, id, from)
            // The download starts only in add's then callback, so a file row seen again, for
            // example after a restart before after was saved, is not fetched a second time.
            add(m) { io.execute { download(ch, m, f.getString("fid")) } } // un mesaj deja primit nu se descarcă din nou
        }
    }

    /**
     * Each piece is read as min(CHUNK, remaining) plus OVERHEAD bytes, which mirrors
     * relaySendFile's chunking. readFully makes a piece complete even when the HTTP stream
     * delivers it in small bits.
     */
    private fun download(ch: Channel, m: Msg, fid: String) {
        var uri: Uri? = null
        try {
            val c = http("$relay/api/c/${ch.cid}/f/$fid")
            if (c.responseCode != 200) throw Exception("expirat")
            uri = newDownload(m.name) ?: throw Exception("nu pot salva")
            // DataInputStream: stream-ul HTTP livrează bucăți mici, chunkuri pot cere readFully
            DataInputStream(c.inputStream.buffered(Crypto.CHUNK)).use { ins ->
                app.contentResolver.openOutputStream(uri)!!.use { out ->
                    var got = 0L
                    do {
                        val n = minOf(Crypto.CHUNK.toLong(), m.size - got).toInt()
                        val body = ByteArray(n + Crypto.OVERHEAD)
                        ins.readFully(body)
                        out.write(Crypto.open(ch.key, body))
                        got += n
                        progress(m, got)
                    } while (got < m.size)
                }
            }
            // The Downloads entry becomes visible only after every piece has been decrypted. On
            // any failure, the entry that was still pending is deleted.
            publish(uri)
            finish(m, true, uri)
        } catch (e: Exception) {
            uri?.let { app.contentResolver.delete(it, null, null) }
            finish(m, false)
        }
    }

    /**
     * Inserts a pending entry under Download/Transferatu. It may return null, and callers treat
     * that as a failed transfer.
     */
    private fun newDownload(name: String): Uri? {
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.RELATIVE_PATH, "Download/Transferatu")
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        return app.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
    }

    private fun publish(uri: Uri) {
        val v = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
        app.contentResolver.update(uri, v, null, null)
    }

    // --- LAN: firul clientului ---

    private fun lanSend(peer: Peer, meta: JSONObject, body: (DataOutputStream, ByteArray) -> Unit): Boolean {
        Socket(peer.host, peer.port).use { s ->
            val out = DataOutputStream(BufferedOutputStream(s.getOutputStream(), 1_048_640))
            val ins = DataInputStream(s.getInputStream())
            val keys = Crypto.ecKeyPair()
            out.write(MAGIC); out.write(Crypto.x963(keys)); out.flush()
            val peerPub = ByteArray(65); ins.readFully(peerPub)
            val key = Crypto.lanKey(keys, peerPub)
            Crypto.writeFrame(out, key, meta.put("from", myName).toString().toByteArray())
            body(out, key)
            out.flush()
            return ins.read() == 1
        }
    }

    // --- LAN: firul serverului ---

    private val registration = object : NsdManager.RegistrationListener {
        override fun onServiceRegistered(i: NsdServiceInfo) { myName = i.serviceName }
        override fun onRegistrationFailed(i: NsdServiceInfo, e: Int) {}
        override fun onServiceUnregistered(i: NsdServiceInfo) {}
        override fun onUnregistrationFailed(i: NsdServiceInfo, e: Int) {}
    }

    /**
     * Port 0 lets the system choose a free port, which is then advertised through NSD. The accept
     * loop ends once accept fails, and each connection is handled on io.
     */
    private fun startServer() {
        val ss = ServerSocket(0)
        thread(isDaemon = true) {
            while (!ss.isClosed) {
                val s = runCatching { ss.accept() }.getOrNull() ?: break
                io.execute { runCatching { receive(s) } }
            }
        }
        val info = NsdServiceInfo().apply {
            serviceName = myName
            serviceType = "_transferatu._tcp."
            port = ss.localPort
        }
        nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, registration)
    }

    /**
     * Server side of the handshake in lanSend. The first frame is the metadata, and the sender's
     * name from it becomes the chat id. A wrong magic closes the connection without replying.
     */
    private fun receive(s: Socket): Unit = s.use { sock ->
        val ins = DataInputStream(sock.getInputStream().buffered(1_048_640))
        val out = sock.getOutputStream()
        val magic = ByteArray(4); ins.readFully(magic)
        if (!magic.contentEquals(MAGIC)) return@use
        val keys = Crypto.ecKeyPair()
        val peerPub = ByteArray(65); ins.readFully(peerPub)
        out.write(Crypto.x963(keys)); out.flush()
        val key = Crypto.lanKey(keys, peerPub)
        val meta = JSONObject(String(Crypto.readFrame(ins, key)))
        val from = meta.optString("from", "Necunoscut")

        if (meta.has("text")) {
            add(Msg(from, true, "", 0, meta.getString("text")))
            out.write(1); out.flush()
            return@use
        }

        // numele vine de pe rețea — niciodată nu controlează un drum de fișier
        val name = meta.getString("name").substringAfterLast('/').trimStart('.').ifBlank { "fisier" }
        val size = meta.getLong("size")
        val m = Msg(from, true, name, size)
        add(m)
        val uri = newDownload(name)
        if (uri == null) { finish(m, false); return@use }
        try {
            app.contentResolver.openOutputStream(uri)!!.use { out2 ->
                var got = 0L
                while (got < size) {
                    val chunk = Crypto.readFrame(ins, key)
                    out2.write(chunk)
                    got += chunk.size
                    progress(m, got)
                }
            }
            publish(uri)
            // The ack is sent only after the file has been published, so the sender reports
            // success only for a file that was fully stored.
            out.write(1); out.flush()
            finish(m, true, uri)
        } catch (e: Exception) {
            app.contentResolver.delete(uri, null, null)
            finish(m, false)
        }
    }

    // --- descoperire ---

    private val discovery = object : NsdManager.DiscoveryListener {
        override fun onDiscoveryStarted(t: String) {}
        // Called on an NSD thread. Services are queued rather than resolved here, and our own
        // advertisement is skipped by name.
        override fun onServiceFound(i: NsdServiceInfo) {
            if (i.serviceName == myName) return
            resolveQueue.add(i)
            nextResolve()
        }
        // Removing a peer disables sending to that chat, but its history stays.
        override fun onServiceLost(i: NsdServiceInfo) = post {
            if (peers.remove(i.serviceName) != null) listener?.onPeers()
        }
        override fun onDiscoveryStopped(t: String) {}
        override fun onStartDiscoveryFailed(t: String, e: Int) {}
        override fun onStopDiscoveryFailed(t: String, e: Int) {}
    }

    private val resolveQueue = java.util.concurrent.ConcurrentLinkedQueue<NsdServiceInfo>()

    @Volatile private var resolving = false

    /** Serviciile găsite se rezolvă pe rând, câte unul odată. */
    @Synchronized
    private fun nextResolve() {
        if (resolving) return
        val next = resolveQueue.poll() ?: return
        resolving = true
        nsd.resolveService(next, object : NsdManager.ResolveListener {
            override fun onServiceResolved(i: NsdServiceInfo) {
                val host = i.host
                if (host != null && i.serviceName != myName) {
                    // peers is changed only on the main thread. A service resolved again replaces
                    // its earlier host and port.
                    post { peers[i.serviceName] = Peer(i.serviceName, host, i.port); listener?.onPeers() }
                }
                done()
            }
            override fun onResolveFailed(i: NsdServiceInfo, e: Int) = done()
            private fun done() {
                synchronized(Engine) { resolving = false }
                nextResolve()
            }
        })
    }

    interface Listener {
        fun onAdded(m: Msg)
        fun onUpdated(m: Msg)
        fun onPeers()
        /**
         * Gives no detail about what was removed, so listeners have to reread msgs.
         */
        fun onRemoved() // a dispărut cel puțin un mesaj
    }
}
