package fyi.xoplabs.transferatu

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.format.Formatter
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/** Un singur ecran: lista de chat-uri sau un chat deschis. Totul construit din cod. */
class MainActivity : Activity(), Engine.Listener {
    /** Chat-ul afișat; null = lista. */
    var chat: String? = null
        private set
    private var resumed = false
    private lateinit var list: LinearLayout // rânduri sau baloane
    private lateinit var scroll: ScrollView
    private lateinit var input: EditText
    private lateinit var send: Button
    private lateinit var attach: Button

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        Engine.start(this)
        Engine.listener = this
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        show(intent.getStringExtra("chat"))
    }

    /** Din notificare: deschide chat-ul ei. */
    override fun onNewIntent(i: Intent) {
        super.onNewIntent(i)
        setIntent(i)
        show(i.getStringExtra("chat"))
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        Engine.listener = this
        focus()
    }

    override fun onPause() {
        resumed = false
        Engine.activeChat = null
        super.onPause()
    }

    /** Chat-ul de pe ecran e citit pe loc. */
    private fun focus() {
        Engine.activeChat = chat
        chat?.let { Engine.markRead(it) }
    }

    private fun show(c: String?) {
        chat = c
        title = c?.let { Engine.title(it) } ?: "Transferatu"
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(16, 16, 16, 16) }
        scroll = ScrollView(this).apply { addView(list) }
        root.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        if (c != null) {
            val bar = LinearLayout(this)
            attach = Button(this).apply { text = "📎"; setOnClickListener { pick() } }
            input = EditText(this).apply { hint = "Mesaj" }
            send = Button(this).apply { text = "Trimite"; setOnClickListener { sendTyped() } }
            bar.addView(attach)
            bar.addView(input, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            bar.addView(send)
            root.addView(bar)
        }
        setContentView(root)
        fill()
        invalidateOptionsMenu()
        if (resumed) focus()
    }

    private fun fill() {
        list.removeAllViews()
        val c = chat
        if (c == null) { Engine.chats().forEach { list.addView(row(it)) }; return }
        Engine.msgs.filter { it.chat == c }.forEach { list.addView(bubble(it)) }
        sendable()
        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }

    private fun sendable() {
        val ok = Engine.canSend(chat)
        send.isEnabled = ok
        attach.isEnabled = ok
    }

    private fun row(c: String) = TextView(this).apply {
        val n = Engine.unread(c)
        val online = Engine.peers.containsKey(c)
        text = Engine.title(c) + (if (online) " · conectat" else "") + (if (n > 0) " · $n necitite" else "")
        textSize = 18f
        setTextColor(if (online || Engine.isChannel(c)) 0xFF075E54.toInt() else 0xFF555555.toInt())
        if (n > 0) setTypeface(null, Typeface.BOLD)
        setPadding(24, 32, 24, 32)
        setOnClickListener { show(c) }
        setOnLongClickListener { ask("Ștergi conversația „${Engine.title(c)}”?") { Engine.deleteChat(c) }; true }
    }

    private fun bubble(m: Msg) = TextView(this).apply {
        m.view = this
        setPadding(24, 12, 24, 12)
        setTextColor(0xFF111111.toInt())
        layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
            gravity = if (m.sys) Gravity.CENTER_HORIZONTAL else if (m.incoming) Gravity.START else Gravity.END
            topMargin = 8
        }
        setOnLongClickListener { ask("Ștergi mesajul?") { Engine.delete(listOf(m)) }; true }
        paint(m)
    }

    /** Redesenează doar balonul mesajului. */
    private fun paint(m: Msg) {
        val tv = m.view as? TextView ?: return
        if (m.sys) {
            tv.text = m.text
            tv.setTypeface(null, Typeface.ITALIC)
            return
        }
        val who = if (m.incoming && Engine.isChannel(m.chat)) m.sender?.let { it.substringAfterLast(" · ") + "\n" } ?: "" else ""
        val state = when (m.state) {
            Msg.State.RUNNING -> if (m.text != null) " …" else " · ${if (m.size > 0) m.done * 100 / m.size else 0}%"
            Msg.State.OK -> if (m.incoming && m.text != null) "" else " ✓"
            Msg.State.FAILED -> " · eșuat"
        }
        tv.text = who + (m.text ?: "📎 ${m.name} · ${Formatter.formatShortFileSize(this, m.size)}") + state
        tv.setBackgroundColor(when {
            m.state == Msg.State.FAILED -> 0xFFF8D7DA
            m.incoming -> 0xFFECECEC
            else -> 0xFFDCF8C6
        }.toInt())
    }

    private fun sendTyped() {
        val t = input.text.toString()
        if (t.isBlank()) return
        Engine.sendText(chat ?: return, t)
        input.setText("")
    }

    private fun pick() = startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), 1)

    override fun onActivityResult(req: Int, res: Int, data: Intent?) {
        val c = chat
        if (req != 1 || res != RESULT_OK || data == null || c == null) return
        val clip = data.clipData
        Engine.sendFiles(clip?.let { (0 until it.itemCount).map { i -> it.getItemAt(i).uri } } ?: listOfNotNull(data.data), c)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (chat == null) {
            menu.add(0, 1, 0, "Canal nou")
            menu.add(0, 2, 0, "Intră în canal")
        } else if (Engine.isChannel(chat)) menu.add(0, 3, 0, "Distribuie linkul")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> prompt("Canal nou", "Nume") { show(Engine.createChannel(it).chat) }
            2 -> prompt("Intră în canal", "Link") { link ->
                Engine.joinLink(link)?.let { show(it) }
                    ?: Toast.makeText(this, "Link de canal invalid", Toast.LENGTH_LONG).show()
            }
            3 -> Engine.channel(chat)?.let {
                startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, it.link), "Distribuie linkul"))
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    @Deprecated("Înapoi din chat duce la listă")
    override fun onBackPressed() {
        if (chat != null) show(null) else super.onBackPressed()
    }

    private fun prompt(title: String, hint: String, ok: (String) -> Unit) {
        val field = EditText(this).apply { this.hint = hint }
        AlertDialog.Builder(this).setTitle(title).setView(field)
            .setPositiveButton("OK") { _, _ -> ok(field.text.toString()) }
            .setNegativeButton("Renunță", null).show()
    }

    private fun ask(question: String, yes: () -> Unit) {
        AlertDialog.Builder(this).setMessage(question)
            .setPositiveButton("Șterge") { _, _ -> yes() }
            .setNegativeButton("Renunță", null).show()
    }

    // --- Engine.Listener ---

    override fun onAdded(m: Msg) {
        if (m.chat == chat) {
            list.addView(bubble(m))
            scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
        } else if (chat == null) fill()
    }

    override fun onUpdated(m: Msg) = paint(m)

    override fun onPeers() {
        if (chat == null) fill() else sendable()
    }

    override fun onRemoved() = fill()
}
