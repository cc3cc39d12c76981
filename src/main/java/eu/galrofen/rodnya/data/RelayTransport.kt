/*
 * Talks to a relay server over plain HTTP with JSON bodies: posts outgoing payloads, long-polls an
 * inbox queue on a background thread, acknowledges what it read, and fetches the member list, TURN
 * credentials and the latest app release. Every request is built by open() against the URL from
 * base, which follows hostIndex, so a host switch made by the receive loop also moves all later
 * sends and lookups. The receive loop and send() drive a shared connection state, and observers
 * registered with observe() are told only when that state changes. start() must run before any
 * messages arrive, and stop() ends the loop.
 */
package eu.galrofen.rodnya.data

import android.util.Base64
import android.util.Log
import eu.galrofen.rodnya.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.TimeZone
import org.json.JSONObject

/**
 * Транспорт через релей: отправка, приём (long-poll), ack, список участников, регистрация ключа,
 * TURN-реквизиты и проверка обновления. Ведёт состояние связи и переключается на запасные адреса.
 */
class RelayTransport(private val invite: Invite) {

    /** Состояние связи наружу. */
    @Volatile private var currentState = ConnState.SEARCH
    /**
     * Guarded by its own monitor, because observe() and setState() can run on different threads.
     */
    private val listeners = mutableListOf<(ConnState) -> Unit>()

    /**
     * Number of consecutive failed receive attempts that feeds retryDelay(); wake() and each
     * successful poll reset it to zero.
     */
    @Volatile private var backoff = 0
    /**
     * Highest message seq seen so far, sent as after= on each poll and as upto in ack.
     */
    @Volatile private var cursor = 0L
    /**
     * Counts receive exceptions since the last success; two in a row make the loop switch host.
     */
    @Volatile private var misses = 0
    @Volatile private var running = false
    /**
     * The single receive thread, kept so stop() can interrupt it.
     */
    private var recvThread: Thread? = null

    /** Монитор для паузы между попытками; wake() будит её досрочно. */
    private val idle = Object()

    /** Список адресов для дозвона — основной host + запасные hosts из инвайта, без повторов. */
    private val hostList: List<String> = (listOf(invite.host) + invite.hosts)
        .map { if (it == "127.0.0.1" || it == "localhost") "10.0.2.2" else it }  // эмулятор → хост
        .distinct()

    /**
     * Grows without wrapping in host, which reads it modulo the list size, so the index stays
     * valid.
     */
    @Volatile private var hostIndex = 0
    private val host: String get() = hostList[hostIndex % hostList.size]
    private val base: String
        get() = if (invite.relayPort == 443) "https://$host${invite.path}"
                else "http://$host:${invite.relayPort}${invite.path}"

    /**
     * Returns false and keeps the current host when there is no alternate address to rotate to.
     */
    private fun nextHost(): Boolean {
        if (hostList.size < 2) return false
        hostIndex = (hostIndex + 1) % hostList.size
        Log.w("Rodina/Net", "перехожу на запасной адрес: $host")
        return true
    }

    val myId: String get() = invite.selfId
    val myName: String get() = invite.selfName

    val state: ConnState get() = currentState

    /** Сбрасывает паузу и будит приёмник, если он ждёт повтора. */
    fun wake() {
        // A zero backoff makes the next retryDelay() start again from 3 seconds.
        backoff = 0
        synchronized(idle) { idle.notifyAll() }
    }

    private fun pause(ms: Long) {
        synchronized(idle) { idle.wait(ms) }
    }

    /** Растущая пауза 3с·2^n (n ≤ 5) с потолком 15с, пока приложение на экране, и 60с в фоне. */
    private fun retryDelay(): Long {
        // The exponent stops growing at 5 while backoff keeps counting. Worked example: delays run
        // 3, 6, 12 s, then 24 s is capped to 15 s on screen; in the background, 96 s at n=5 is
        // capped to 60 s.
        val n = backoff.coerceAtMost(5)
        backoff++
        return (3000L shl n).coerceAtMost(if (RelayHub.appVisible) 15_000L else 60_000L)
    }

    fun observe(listener: (ConnState) -> Unit) { synchronized(listeners) { listeners.add(listener) } }

    private fun setState(s: ConnState) {
        // Repeating the same state notifies no one.
        if (currentState != s) {
            currentState = s
            // Listeners are copied under the lock and called outside it, so a listener that calls
            // observe() does not modify the list while it is being iterated.
            val snapshot = synchronized(listeners) { listeners.toList() }
            snapshot.forEach { it(s) }
        }
    }

    // ───── писать ─────

    fun send(to: String, payload: ByteArray, family: Boolean = false, push: String = ""): Boolean {
        // Returns true only on HTTP 200; any other code leaves the state unchanged, while an
        // exception drops it to SEARCH.
        return try {
            val json = JSONObject()
                .put("to", to)
                .put("data", Base64.encodeToString(payload, Base64.NO_WRAP))
            if (family) json.put("family", true)
            if (push.isNotEmpty()) json.put("push", push)
            val body = json.toString()
            val conn = open("$base/post", "POST")
            conn.setRequestProperty("x-member", invite.selfId)
            conn.setRequestProperty("x-token", invite.memberToken)
            conn.setRequestProperty("content-type", "application/json")
            conn.doOutput = true
            conn.outputStream.use { it.write(body.toByteArray()) }
            val code = conn.responseCode
            conn.disconnect()
            if (code == 200) setState(ConnState.OK)
            code == 200
        } catch (e: Exception) {
            setState(ConnState.SEARCH)
            false
        }
    }

    data class Member(val id: String, val name: String, val pub: String, val lastSeen: Long = 0L, val tz: String = "")

    /**
     * Returns null on a non-200 answer or on any I/O or JSON error, and an empty list when only
     * this member is registered.
     */
    fun members(): List<Member>? {
        return try {
            val conn = open("$base/members", "GET")
            conn.setRequestProperty("x-member", invite.selfId)
            conn.setRequestProperty("x-token", invite.memberToken)
            if (conn.responseCode != 200) { conn.disconnect(); return null }
            val text = conn.inputStream.bufferedReader().readText()
            conn.disconnect()
            val arr = JSONObject(text).getJSONArray("members")
            (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                val id = o.getString("id")
                // A missing name falls back to a fixed default, and a missing lastSeen becomes 0.
                Member(id, o.optString("name", "Родной"), o.optString("pub"), o.optLong("lastSeen", 0L), o.optString("tz"))
            }.filter { it.id != invite.selfId }
        } catch (e: Exception) {
            null
        }
    }

    // ───── читать ─────

    /** Приём: long-poll /recv в фоновом потоке; после каждой непустой пачки — ack. */
    fun start(onMessage: (Incoming) -> Unit) {
        // A second call while the loop runs is ignored, so only one receive thread exists at a
        // time.
        if (running) return
        running = true
        val thread = Thread({
            while (running) {
                try {
                    val queue = URLEncoder.encode(invite.inboxQueue, "UTF-8")
                    // пока связь не подтверждена — короткий запрос, чтобы сразу показать «в сети»
                    val hold = if (!currentState.online) 0 else if (RelayHub.appVisible) 25_000 else 90_000
                    // hold=0 asks for an immediate answer until the first success marks the state
                    // online; after that the server may hold the request for 25 s on screen or 90
                    // s in the background.
                    val conn = open("$base/recv?queue=$queue&after=$cursor&wait=1&hold=$hold", "GET")
                    conn.setRequestProperty("x-token", invite.inboxRecv)
                    // The read timeout is the hold plus 10 s, so a held request that comes back
                    // empty is not treated as a failure.
                    conn.readTimeout = hold + 10_000
                    val code = conn.responseCode
                    if (code != 200) Log.w("Rodina/Net", "recv → $code ($base)")
                    if (code != 200) {
                        conn.disconnect()
                        // 401 marks the invite REVOKED and retries after 30 s; other error codes
                        // retry after 3 s. Neither path touches backoff or switches host.
                        if (code == 401) {
                            setState(ConnState.REVOKED)
                            Thread.sleep(30_000L)
                        } else {
                            setState(ConnState.SEARCH)
                            Thread.sleep(3_000L)
                        }
                        continue
                    }
                    val text = conn.inputStream.bufferedReader().readText()
                    conn.disconnect()
                    setState(ConnState.OK)
                    misses = 0
                    backoff = 0
                    val arr = JSONObject(text).getJSONArray("messages")
                    for (i in 0 until arr.length()) {
                        val item = arr.getJSONObject(i)
                        // maxOf keeps cursor from moving backwards if the messages come out of seq
                        // order.
                        cursor = maxOf(cursor, item.getLong("seq"))
                        onMessage(Incoming(item.optString("from", ""), item.optBoolean("family", false),
                            Base64.decode(item.getString("data"), Base64.NO_WRAP)))
                    }
                    // An empty batch sends no ack.
                    if (arr.length() > 0) ack(cursor)
                } catch (e: InterruptedException) {
                    break
                } catch (e: Exception) {
                    Log.w("Rodina/Net", "recv не удался ($base): $e")
                    setState(ConnState.SEARCH)
                    misses++
                    if (misses >= 2) {
                        misses = 0
                        nextHost()
                    }
                    try {
                        // wake() can end this wait early, and stop() interrupts it, which breaks
                        // the loop.
                        pause(retryDelay())
                    } catch (ie: InterruptedException) {
                        break
                    }
                }
            }
        }, "rodnya-recv")
        thread.isDaemon = true
        thread.start()
        recvThread = thread
    }

    fun stop() {
        // Clearing running ends the loop after the current iteration. The interrupt breaks out of
        // any sleep or pause that is in progress.
        running = false
        recvThread?.interrupt()
        recvThread = null
    }

    fun registerKey(pubB64: String): Boolean {
        return try {
            val conn = open("$base/key", "POST")
            conn.setRequestProperty("x-member", invite.selfId)
            conn.setRequestProperty("x-token", invite.memberToken)
            conn.setRequestProperty("content-type", "application/json")
            conn.doOutput = true
            // Sends the device's default time zone ID together with the public key.
            val body = JSONObject().put("pub", pubB64).put("tz", TimeZone.getDefault().id).toString()
            conn.outputStream.use { it.write(body.toByteArray()) }
            val code = conn.responseCode
            conn.disconnect()
            code == 200
        } catch (e: Exception) {
            false
        }
    }

    /** ack — подтверждение прочитанного в своей очереди до seq включительно. */
    private fun ack(upto: Long) {
        // Failures are ignored on purpose. The next poll still asks only for messages after
        // cursor, so an unacknowledged batch is not requested again by this client.
        try {
            val conn = open("$base/ack", "POST")
            conn.setRequestProperty("x-queue", invite.inboxQueue)
            conn.setRequestProperty("x-token", invite.inboxRecv)
            conn.setRequestProperty("content-type", "application/json")
            conn.doOutput = true
            conn.outputStream.use { it.write(JSONObject().put("upto", upto).toString().toByteArray()) }
            // Reading the response code makes the request actually go out before the connection is
            // closed.
            conn.responseCode
            conn.disconnect()
        } catch (_: Exception) { }
    }

    /** Свежие TURN-реквизиты с сервера: логин, пароль и urls. */
    fun freshTurn(): Triple<String, String, List<String>>? = try {
        // Unlike the member calls, this request carries no member headers.
        val conn = open("$base/turn", "GET")
        val text = conn.inputStream.bufferedReader().use { it.readText() }
        conn.disconnect()
        val json = JSONObject(text)
        val urls = json.optJSONArray("urls")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
        val user = json.optString("user"); val pass = json.optString("pass")
        // Returns null when the user name or the URL list is empty; an empty password is accepted.
        if (user.isEmpty() || urls.isEmpty()) null else Triple(user, pass, urls)
    } catch (e: Exception) {
        Log.w("Rodina/Net", "не удалось обновить доступ к голосовому серверу: $e")
        null
    }

    /** Последний APK из релиз-канала (/app) — версия и download-ссылка. */
    fun latestApp(): Pair<String, String>? {
        return try {
            val conn = open("$base/app", "GET")
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            val o = JSONObject(text)
            val version = o.optString("version"); val url = o.optString("url")
            // Returns null unless the response has both a version and a URL.
            if (version.isEmpty() || url.isEmpty()) null else version to url
        } catch (_: Exception) { null }
    }

    // ───── wire ─────

    private fun open(url: String, method: String): HttpURLConnection {
        // Every request gets a 10 s connect timeout, a 15 s default read timeout and the x-app
        // version header.
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        conn.setRequestProperty("x-app", BuildConfig.VERSION_NAME)
        return conn
    }

    /**
     * payload is a ByteArray, so the generated equals compares it by reference, not by content;
     * seqKey() gives a content-based key.
     */
    data class Incoming(val from: String, val family: Boolean, val payload: ByteArray) {
        /** Ключ для дедупа: отправитель, длина и первые 16 байт в hex. */
        fun seqKey(): String = "$from:${payload.size}:" + payload.take(16).joinToString("") { "%02x".format(it) }
    }
}
