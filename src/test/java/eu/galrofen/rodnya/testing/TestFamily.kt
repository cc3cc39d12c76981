/*
 * Test helpers built around a working relay. TestFamily starts an in-process RelayServer, adds the
 * app's member and the peers, and writes the app's invite into the preferences the app reads.
 * TestPeer acts as another family member over HTTP, with its own NaCl key pair, sealing and
 * opening boxes like a real client. idleUntil and TestPeer.await both loop until a deadline and
 * pump the main looper when called on it, so work the app posts there can finish while the test
 * waits. resetApp clears static state that would otherwise carry over between tests.
 */
package eu.galrofen.rodnya.testing

import android.content.Context
import android.os.Looper
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import com.goterl.lazysodium.interfaces.Box
import eu.galrofen.rodnya.call.CallManager
import eu.galrofen.rodnya.call.CallSignal
import eu.galrofen.rodnya.data.Message
import eu.galrofen.rodnya.data.MsgKind
import eu.galrofen.rodnya.data.Payload
import eu.galrofen.rodnya.data.RelayHub
import eu.galrofen.rodnya.data.Voice
import eu.galrofen.rodnya.relay.RelayServer
import java.io.Closeable
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Семья для теста: свежий релей на 127.0.0.2, участник приложения «Я» и участники-собеседники. */
class TestFamily(vararg peerNames: String) : Closeable {
    /**
     * Port 0 lets the server pick a free port; start() returns the same server with the real port
     * filled in.
     */
    val relay: RelayServer = RelayServer("127.0.0.2").start()
    /**
     * The app's member is added before any peer, under the same nickname "Я" that linkApp stores.
     */
    val appId: String = relay.addMember("Я")
    /**
     * Each name gets a new relay member. Building a TestPeer publishes its key and polls once, so
     * every peer is online before the family is returned.
     */
    val peers: List<TestPeer> = peerNames.map { TestPeer(relay, relay.addMember(it), it) }

    /**
     * Throws NoSuchElementException for a name that was not passed to the constructor.
     */
    fun peer(name: String): TestPeer = peers.first { it.name == name }

    fun link(): String = relay.link(appId)

    /** Сохраняет инвайт и онбординг в настройках так же, как importInvite/finishOnboarding. */
    fun linkApp() {
        // commit() writes synchronously, unlike apply(), so an activity or service started right
        // afterwards already sees the link.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("rodnya", Context.MODE_PRIVATE)
            .edit().putString("invite", link()).putBoolean("onboarded", true).putString("nick", "Я").commit()
    }

    override fun close() = relay.stop()
}

/** Сбрасывает живущие между тестами объекты приложения. */
fun resetApp() {
    // Shuts down relay work and clears visibility, call state and voice playback. These are
    // process-wide objects that survive from one test to the next.
    RelayHub.shutdown()
    RelayHub.appVisible = false
    CallManager.reset()
    Voice.stop()
    // Фабрика AndroidViewModel помнит Application прошлого теста — сбрасываем её синглтон
    androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
}

/** Крутит главный looper, пока не выполнится условие (AssertionError по истечении времени). */
fun idleUntil(timeoutMs: Long = 10_000, cond: () -> Boolean) {
    // The deadline is wall-clock time. The condition is checked at least once before a timeout can
    // throw.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // The Robolectric main looper is run to idle only on the main thread; on other threads the
        // loop just polls the condition.
        if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        if (System.currentTimeMillis() > end) throw AssertionError("не дождались за $timeoutMs мс")
        // A short sleep between checks gives background threads, such as relay requests, time to
        // progress.
        Thread.sleep(20)
    }
}

/** Другой участник семьи: свой ключ NaCl, свой инбокс на релее, настоящие коробки. */
class TestPeer(private val relay: RelayServer, val id: String, val name: String) {
    /**
     * Native libsodium through lazysodium. pub and sec are filled by cryptoBoxKeypair in init.
     */
    private val box = LazySodiumAndroid(SodiumAndroid()) as Box.Native
    private val pub = ByteArray(Box.PUBLICKEYBYTES)
    private val sec = ByteArray(Box.SECRETKEYBYTES)
    /**
     * Fetched from the relay before init runs. It holds the member token used by /post, /key and
     * /members, and the inbox queue with its receive token used by /recv.
     */
    private val inv = relay.invite(id)
    private val token = inv.getJSONObject("self").getString("token")
    private val inbox = inv.getJSONObject("inbox")
    /**
     * The highest seq read so far. /recv asks only for later items; nothing is acknowledged, so
     * the relay keeps old items, but they are never read twice.
     */
    private var cursor = 0L
    /**
     * Member id to published public key in base64. An empty value means that member has not
     * published a key yet.
     */
    private val pubs = HashMap<String, String>()
    /**
     * Decoded messages and call signals wait here, oldest first, for awaitMessage and awaitSignal.
     */
    private val messages = ArrayDeque<Message>()
    private val signals = ArrayDeque<CallSignal>()

    /**
     * The key pair must exist before register publishes pub. poll(0) returns at once, because a
     * hold of zero leaves the relay no time to wait.
     */
    init {
        box.cryptoBoxKeypair(pub, sec)
        register()
        poll(0)  // в сети с момента создания
    }

    /** Публикует ключ и часовой пояс через /key. */
    fun register(tz: String = "Europe/Moscow") {
        // Posting again with another tz replaces both the key and the zone on the relay.
        http("POST", "/key", JSONObject().put("pub", b64(pub)).put("tz", tz))
    }

    /**
     * The message is built with who = "out", as the sender sees it, and encoded with Payload
     * before sealing.
     */
    fun sendText(toId: String, text: String, family: Boolean = false, quote: String = "") =
        send(toId, Message(who = "out", kind = MsgKind.TEXT, text = text, quote = quote), family)

    fun send(toId: String, m: Message, family: Boolean = false) = post(toId, Payload.encode(m), family)

    /**
     * Call signals are always sent as direct posts, never as family ones.
     */
    fun sendSignal(toId: String, s: CallSignal) = post(toId, s.encode(), false)

    fun awaitMessage(timeoutMs: Long = 10_000): Message = await(timeoutMs) { messages.removeFirstOrNull() }

    fun awaitSignal(timeoutMs: Long = 10_000): CallSignal = await(timeoutMs) { signals.removeFirstOrNull() }

    /**
     * take is tried before each poll, so items already queued return without a request. After the
     * deadline, an AssertionError names the peer.
     */
    private fun <T> await(timeoutMs: Long, take: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            take()?.let { return it }
            if (System.currentTimeMillis() > end) throw AssertionError("$name: ничего не пришло за $timeoutMs мс")
            if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
            poll()
        }
    }

    /**
     * Each call asks the relay to wait up to hold milliseconds for items after cursor.
     */
    private fun poll(hold: Int = 100) {
        val q = URLEncoder.encode(inbox.getString("q"), "UTF-8")
        val arr = JSONObject(http("GET", "/recv?queue=$q&after=$cursor&wait=1&hold=$hold", recv = true))
            .getJSONArray("messages")
        for (i in 0 until arr.length()) {
            val item = arr.getJSONObject(i)
            // maxOf keeps cursor from moving backwards.
            cursor = maxOf(cursor, item.getLong("seq"))
            val inner = open(Base64.decode(item.getString("data"), Base64.NO_WRAP))
                ?: throw AssertionError("$name: коробка от ${item.optString("from")} не открылась")
            // Content that decodes as a CallSignal goes to signals. Anything else must decode as a
            // Payload message, or the poll fails.
            CallSignal.decode(inner)?.let { signals.addLast(it) }
                ?: messages.addLast(Payload.decode(inner) ?: throw AssertionError("$name: не сообщение"))
        }
    }

    private fun pubOf(memberId: String, fresh: Boolean = false): String? {
        // The member list is fetched again when fresh is requested or when the cached key is
        // missing or empty. One /members call refreshes every entry.
        if (fresh || pubs[memberId].isNullOrEmpty()) {
            val arr = JSONObject(http("GET", "/members")).getJSONArray("members")
            for (i in 0 until arr.length()) arr.getJSONObject(i).let { pubs[it.getString("id")] = it.optString("pub") }
        }
        // Empty keys become null, so callers can wait and retry.
        return pubs[memberId]?.takeIf { it.isNotEmpty() }
    }

    private fun open(payload: ByteArray): ByteArray? {
        // The envelope is JSON with n (nonce), c (ciphertext) and s (sender id); n and c are
        // base64.
        val o = JSONObject(String(payload, Charsets.UTF_8))
        val nonce = unb64(o.getString("n")); val ct = unb64(o.getString("c"))
        // The plaintext is as long as the ciphertext minus the MAC.
        val inner = ByteArray(ct.size - Box.MACBYTES)
        // Tries the cached sender key first, then a freshly fetched one, so a box from a sender
        // who republished a key still opens. Gives null if both fail.
        for (fresh in listOf(false, true)) {
            val pk = pubOf(o.getString("s"), fresh) ?: continue
            if (box.cryptoBoxOpenEasy(inner, ct, ct.size.toLong(), nonce, unb64(pk), sec)) return inner
        }
        return null
    }

    private fun post(toId: String, inner: ByteArray, family: Boolean) {
        var pk = pubOf(toId)
        val end = System.currentTimeMillis() + 5_000
        // Waits up to 5 s for the recipient's key, fetching the member list again every 50 ms.
        while (pk == null && System.currentTimeMillis() < end) { Thread.sleep(50); pk = pubOf(toId, fresh = true) }
        if (pk == null) throw AssertionError("у $toId нет ключа на релее")
        // Each box gets a new random nonce.
        val nonce = ByteArray(Box.NONCEBYTES).also { java.security.SecureRandom().nextBytes(it) }
        val ct = ByteArray(inner.size + Box.MACBYTES)
        // check throws IllegalStateException if sealing fails.
        check(box.cryptoBoxEasy(ct, inner, inner.size.toLong(), nonce, unb64(pk), sec))
        // This is the same envelope that open reads, plus e = 1. It is base64-encoded again to
        // form the relay's data field.
        val wrapped = JSONObject().put("e", 1).put("s", id).put("n", b64(nonce)).put("c", b64(ct)).toString()
        http("POST", "/post", JSONObject().put("to", toId).put("family", family)
            .put("data", b64(wrapped.toByteArray(Charsets.UTF_8))))
    }

    private fun http(method: String, path: String, body: JSONObject? = null, recv: Boolean = false): String {
        val c = URL("http://${relay.host}:${relay.port}/v1$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        // /recv authenticates with the inbox receive token; every other call sends the member id
        // and the member token.
        if (recv) c.setRequestProperty("x-token", inbox.getString("recv"))
        else { c.setRequestProperty("x-member", id); c.setRequestProperty("x-token", token) }
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
        // Any status other than 200 fails the test, naming the method and path.
        if (c.responseCode != 200) throw AssertionError("$name: $method $path → ${c.responseCode}")
        // The response body is read completely before disconnecting.
        return c.inputStream.bufferedReader().use { it.readText() }.also { c.disconnect() }
    }

    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)
    private fun unb64(s: String) = Base64.decode(s, Base64.NO_WRAP)
}
