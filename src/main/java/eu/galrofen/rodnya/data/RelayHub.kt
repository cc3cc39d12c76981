package eu.galrofen.rodnya.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Base64
import eu.galrofen.rodnya.call.CallManager
import eu.galrofen.rodnya.call.CallSignal
import eu.galrofen.rodnya.crypto.E2E
import org.json.JSONArray
import org.json.JSONObject

/**
 * Единый приём/отправка сообщений.
 */
object RelayHub {
    const val FAMILY_ID = "family"

    private var transport: RelayTransport? = null
    private var store: SharedPreferences? = null
    var uiSink: ((String, Message) -> Unit)? = null
    var onCallSignal: ((String, CallSignal) -> Unit)? = null

    /** Приложение на экране; если нет — о входящих сообщаем через Service. */
    @Volatile var appVisible: Boolean = false
    var serviceIncoming: ((String, String, Message) -> Unit)? = null
    var uiConn: ((ConnState) -> Unit)? = null
    var serviceConn: ((ConnState) -> Unit)? = null
    var uiMembers: ((List<RelayTransport.Member>) -> Unit)? = null
    private var appCtx: Context? = null

    @Volatile var state: ConnState = ConnState.SEARCH
        private set

    /** Запущен ли уже транспорт. */
    fun running(): Boolean = transport != null

    /** Работающий хаб или null, если транспорт не запущен. */
    fun current(): RelayHub? = if (running()) this else null

    private val names = HashMap<String, String>()
    private val pubs = HashMap<String, String>()
    private val main = Handler(Looper.getMainLooper())

    fun myName(): String = transport?.myName ?: "Я"

    fun nameOf(id: String): String =
        if (id == FAMILY_ID) "Семья" else names[id] ?: "Родной"  // никогда не светим id

    @Synchronized
    fun ensureStarted(context: Context) {
        if (transport != null) return
        appCtx = context.applicationContext
        val sp = context.applicationContext.getSharedPreferences("rodnya", Context.MODE_PRIVATE).also { store = it }
        // Without a v2 invite nothing starts and transport stays null, so a later call tries
        // again.
        val raw = sp.getString("invite", null) ?: return
        val invite = Invite.parse(raw) ?: return
        if (!invite.isV2) return

        val t = RelayTransport(invite)
        transport = t

        E2E.init(context.applicationContext) // собственный ключ
        // в фоне публикуем свой pub — по нему другие шифруют нам
        kotlin.concurrent.thread(isDaemon = true) { t.registerKey(E2E.myPublicB64) }

        // поднимаем движок звонков
        CallManager.init(context.applicationContext, invite)
        CallManager.setSignalSender { target, payload ->
            // сигнал звонка шифруем под pub адресата и шлём с пушем «call»
            send(target, payload, push = "call")
        }
        onCallSignal = { from, sig ->
            CallManager.onSignal(from, sig)
        }

        t.observe { s -> main.post {
            if (transport !== t) return@post  // прежний транспорт после shutdown молчит
            state = s
            uiConn?.invoke(s); serviceConn?.invoke(s)
            // при выходе в онлайн снова тянем участников
            if (s.online) {
                refreshMembers()
                // устаревший turn — освежаем в фоне
                if (CallManager.turnStale()) {
                    kotlin.concurrent.thread(isDaemon = true) { refreshTurn() }
                }
            }
        } }
        t.start { incoming -> main.post { if (transport === t) deliver(incoming) } }
        // первый список участников — сразу при старте
        refreshMembers()
    }

    // сообщения, не расшифровавшиеся при получении (ключ ещё не пришёл).
    // Повторяем после обновления участников.
    private val quarantine = ArrayList<RelayTransport.Incoming>()
    private val quarantineTries = HashMap<String, Int>()
    private var lastMembersAt = 0L
    private var lastKeyFetch = 0L

    private fun deliver(incoming: RelayTransport.Incoming) {
        // Runs on the main looper, because both transport callbacks post here. So names, pubs and
        // the quarantine are only read and changed on that thread.
        val payload = E2E.open(incoming.payload) { id -> pubs[id] }
        if (payload == null) {
            // не расшифровалось (ещё без ключа отправителя): встаёт в карантин на повтор.
            // Не более 3 попыток на сообщение и не более 200 сообщений в карантине.
            val key = incoming.seqKey()
            // Tries are counted per seqKey, and every retry from retryQuarantine comes back here.
            // So a message that still fails is queued at most three times and then dropped.
            val n = (quarantineTries[key] ?: 0) + 1
            quarantineTries[key] = n
            // At 200 queued messages new failures are dropped, but their try count still grows.
            if (n <= 3 && quarantine.size < 200) quarantine.add(incoming)
            val now = System.currentTimeMillis()
            // обновляем участников не чаще раза в 10 с
            if (now - lastMembersAt > 10_000L) { lastMembersAt = now; refreshMembers() }
            return
        }
        // звонковый сигнал → мимо чата прямо в CallManager
        CallSignal.decode(payload)?.let {
            // Call signals are not stored, counted as unread or notified.
            onCallSignal?.invoke(incoming.from, it); return
        }

        val conv = if (incoming.family) FAMILY_ID else incoming.from
        var msg = Payload.decode(payload) ?: return
        // In the family chat the sender comes from the transport, not from the decrypted payload.
        if (incoming.family) msg = msg.copy(fromId = incoming.from, fromName = nameOf(incoming.from))
        // Audio is written to a file before storing, so the Base64 never reaches prefs. If the
        // context is missing or decoding fails, the audio is dropped and the text is kept.
        if (msg.audioB64.isNotEmpty()) msg = saveAudio(msg)

        // есть подписчик (чат открыт) → в память UI; иначе → prefs на диск
        val sink = uiSink
        val st = store
        if (sink != null) {
            sink(conv, msg)
        } else if (st != null) {
            appendToStore(st, conv, msg)
            bumpUnread(st, conv)  // UI чатов не смотрит → накапливаем
        }
        // приложение не на экране → уведомление через Service
        if (!appVisible) serviceIncoming?.invoke(conv, nameOf(incoming.from), msg)
    }

    private fun bumpUnread(st: SharedPreferences, conv: String) {
        runCatching {
            // Keeps a JSON map of conversation to count. For example, {"family":2} becomes
            // {"family":3}.
            val obj = st.getString("unread", null)?.let { JSONObject(it) } ?: JSONObject()
            obj.put(conv, obj.optInt(conv, 0) + 1)
            st.edit().putString("unread", obj.toString()).apply()
        }
    }

    private fun saveAudio(m: Message): Message {
        val ctx = appCtx ?: return m.copy(audioB64 = "")
        return try {
            val bytes = Base64.decode(m.audioB64, Base64.NO_WRAP)
            Voice.fileFor(ctx, m.id).writeBytes(bytes)
            m.copy(audioB64 = "", hasAudio = true)
        } catch (_: Exception) { m.copy(audioB64 = "") }
    }

    /** После освежения участников — повторно крутим карантин (теперь ключи могут быть). */
    private fun retryQuarantine() {
        if (quarantine.isEmpty()) return
        // Copy and clear first: deliver() may put the same message back into the quarantine, which
        // would otherwise change the list while it is being iterated.
        val toRetry = ArrayList(quarantine); quarantine.clear()
        for (inc in toRetry) deliver(inc)
    }

    /** payload: JSON Payload в байтах, либо байты CallSignal.
     *  Возвращает true, только если всем получателям зашифровано и отправлено;
     *  false — нет ключа хоть одного получателя или отправка не удалась. */
    fun send(contactId: String, payload: ByteArray, push: String = "msg"): Boolean {
        val t = transport ?: return false
        val me = t.myId
        return if (contactId == FAMILY_ID) {
            // семья: каждому участнику — свой шифртекст
            var allSent = names.isNotEmpty()
            var needKeys = false
            for (peer in names.keys) {
                val ct = E2E.encryptFor(pubs[peer] ?: "", me, payload)
                if (ct == null) { allSent = false; needKeys = true; continue }
                if (!t.send(peer, ct, family = true, push = push)) allSent = false
            }
            // ключи ещё не подтянулись — освежить участников
            if (needKeys) refreshMembersSoon()
            allSent
        } else {
            val ct = E2E.encryptFor(pubs[contactId] ?: "", me, payload)
            if (ct == null) { refreshMembersSoon(); false }
            else t.send(contactId, ct, push = push)
        }
    }

    /** Сообщение чата: кодируем в Payload и отправляем. */
    fun send(contactId: String, m: Message): Boolean = send(contactId, Payload.encode(m))

    /** Разбудить соединение транспорта. */
    fun wake() { transport?.wake() }

    /** Запросить свежие turn-данные и передать в CallManager (блокирующий вызов — из фонового потока). */
    fun refreshTurn() {
        transport?.freshTurn()?.let { (u, c, p) ->
            CallManager.setTurn(u, c, p)
        }
    }

    fun latestApp(): Pair<String, String>? = transport?.latestApp()

    /** Освежить участников при отсутствующем pub — не чаще раза в 5 с. */
    private fun refreshMembersSoon() {
        val now = System.currentTimeMillis()
        // This 5 s limit uses its own timestamp, separate from the 10 s limit in deliver().
        if (now - lastKeyFetch < 5_000L) return
        lastKeyFetch = now
        refreshMembers()
    }

    /** Подтянуть участников (имена + pub) и сохранить — без pub не шифруем. */
    fun refreshMembers() {
        val t = transport ?: return
        kotlin.concurrent.thread(isDaemon = true) {
            val list = t.members() ?: return@thread
            // Maps are updated on the main thread, the same one deliver() uses; only the network
            // fetch runs in the background.
            main.post {
                if (transport !== t) return@post
                val live = list.map { it.id }.toSet()
                // Members missing from the fresh list lose both their name and their key.
                names.keys.retainAll(live)
                pubs.keys.retainAll(live)
                for (m in list) {
                    names[m.id] = m.name
                    // An empty pub never overwrites a known key, so a member keeps the last
                    // non-empty one.
                    if (m.pub.isNotEmpty()) pubs[m.id] = m.pub
                }
                // сначала контакты, потом карантин: имя отправителя уже известно UI
                uiMembers?.invoke(list)
                retryQuarantine()
            }
        }
    }

    @Synchronized
    fun shutdown() { transport?.stop(); transport = null; names.clear(); pubs.clear(); state = ConnState.SEARCH }

    private fun appendToStore(st: SharedPreferences, contactId: String, m: Message) {
        try {
            val all = st.getString("messages", null)?.let { JSONObject(it) } ?: JSONObject()
            val arr = all.optJSONArray(contactId) ?: JSONArray()
            // The whole JSON is read, changed and written back. If the stored JSON is corrupt, the
            // message is lost without an error.
            arr.put(m.toJson()); all.put(contactId, arr)
            st.edit().putString("messages", all.toString()).apply()
        } catch (_: Exception) {}
    }
}
