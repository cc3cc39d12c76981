/*
 * Serves an in-memory family relay over the JDK HttpServer. start() binds the socket; port 0 picks
 * a free port, which is then stored. Every request under /v1/ passes through handle, which decodes
 * the query, a POST body as JSON and the headers, then route picks a branch by path and returns a
 * status with a JSON reply. One monitor, lock, guards the member map and inboxes and also wakes
 * long-polling /recv calls: a post, a revoke or stop calls notifyAll, so waiters recheck their
 * queue, token and running flag.
 */
package eu.galrofen.rodnya.relay

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Заменитель настоящего релей-сервера семьи (его здесь нет). Небольшой рабочий HTTP-сервер,
 * написанный по вызовам RelayTransport и RodnyaViewModel.resolveCode: хранит, пересылает и
 * подтверждает сообщения (очереди с long-poll), держит участников, их ключи, пояс и присутствие,
 * коды входа и приглашения (инвайт v2, как его читает Invite.parse), TURN-реквизиты и версию
 * последнего релиза. Всё живёт в памяти процесса.
 */
class RelayServer(
    val host: String = "127.0.0.2",
    port: Int = 0,
    @Volatile var latestVersion: String = "0.64",
    @Volatile var latestUrl: String = "",
) {
    class Member(val id: String, val name: String, @Volatile var token: String, val queue: String,
                 @Volatile var recv: String, val code: String) {
        @Volatile var pub = ""
        @Volatile var tz = ""
        @Volatile var lastSeen = 0L
        var seq = 0L
        val inbox = ArrayList<JSONObject>()
    }

    var port = port; private set
    private val rnd = SecureRandom()
    private val lock = java.lang.Object()
    private val members = LinkedHashMap<String, Member>()
    val joinCode = code()
    private val turnSecret = ByteArray(32).also { rnd.nextBytes(it) }
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    @Volatile private var running = false

    private fun code(): String = (1..8).map { "ABCDEFGHJKMNPQRSTUVWXYZ23456789"[rnd.nextInt(31)] }.joinToString("")
    private fun token(): String = ByteArray(18).also { rnd.nextBytes(it) }
        .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    /** Запуск (и повторный запуск после stop() на том же порту — «связь вернулась»). */
    fun start(): RelayServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName(host), port), 50)
        port = s.address.port
        val p = Executors.newCachedThreadPool { r -> Thread(r, "relay").apply { isDaemon = true } }
        s.executor = p
        s.createContext("/v1/") { ex -> handle(ex) }
        running = true
        s.start()
        server = s; pool = p
        return this
    }

    /** Остановка: висящие /recv отпускаются, соединения закрываются; участники и очереди остаются. */
    fun stop() {
        running = false
        synchronized(lock) { lock.notifyAll() }
        server?.stop(0); server = null
        pool?.shutdownNow(); pool = null
    }

    fun addMember(name: String): String = synchronized(lock) {
        var id: String
        do { id = "m" + code().lowercase() } while (members.containsKey(id))
        members[id] = Member(id, name, token(), "q-$id", token(), code())
        id
    }

    /** Отзыв: новые токены участника, старые получают 401. */
    fun revoke(memberId: String) = synchronized(lock) {
        members[memberId]?.let { it.token = token(); it.recv = token() }
        lock.notifyAll()
    }

    fun inviteCode(memberId: String): String = members.getValue(memberId).code

    fun invite(memberId: String): JSONObject {
        val m = synchronized(lock) { members.getValue(memberId) }
        return JSONObject().put("v", 2)
            .put("relay", JSONObject().put("host", host).put("relayPort", port).put("path", "/v1")
                .put("hosts", JSONArray()).put("turn", turn()))
            .put("self", JSONObject().put("id", m.id).put("name", m.name).put("token", m.token))
            .put("inbox", JSONObject().put("q", m.queue).put("recv", m.recv))
    }

    fun link(memberId: String): String = "rodnya://join#" + Base64.getUrlEncoder().withoutPadding()
        .encodeToString(invite(memberId).toString().toByteArray(Charsets.UTF_8))

    /** Временные TURN-реквизиты (срок в имени, пароль — HMAC от имени); сервера за ними нет. */
    private fun turn(): JSONObject {
        val user = "${System.currentTimeMillis() / 1000 + 3600}:rodnya"
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(turnSecret, "HmacSHA1")) }
        val pass = Base64.getEncoder().encodeToString(mac.doFinal(user.toByteArray()))
        return JSONObject().put("user", user).put("pass", pass)
            .put("urls", JSONArray().put("turn:$host:3478?transport=udp").put("turn:$host:3478?transport=tcp"))
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.removePrefix("/v1")
            val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val body = if (ex.requestMethod == "POST")
                ex.requestBody.readBytes().toString(Charsets.UTF_8).ifEmpty { "{}" }.let { JSONObject(it) } else null
            val h = { name: String -> ex.requestHeaders.getFirst(name) ?: "" }
            val (code, out) = route(path, q, body, h)
            val bytes = out.toString().toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("content-type", "application/json")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        } catch (e: Exception) {
            // Any exception in parsing or routing, such as a body lacking a field read by
            // getString, ends as a bare 400. If the headers were already sent, this second send
            // fails and the failure is ignored.
            runCatching { ex.sendResponseHeaders(400, -1) }
        } finally {
            ex.close()
        }
    }

    private fun err(code: Int, text: String) = code to JSONObject().put("error", text)

    private fun member(h: (String) -> String): Member? = synchronized(lock) {
        members[h("x-member")]?.takeIf { it.token == h("x-token") }
    }

    private fun route(path: String, q: Map<String, String>, body: JSONObject?, h: (String) -> String): Pair<Int, Any> {
        when {
            path == "/post" && body != null -> {
                val from = member(h) ?: return err(401, "bad token")
                synchronized(lock) {
                    val to = members[body.getString("to")] ?: return err(404, "no such member")
                    to.inbox.add(JSONObject().put("seq", ++to.seq).put("from", from.id)
                        .put("family", body.optBoolean("family", false)).put("data", body.getString("data")))
                    lock.notifyAll()
                }
                return 200 to JSONObject().put("ok", true)
            }
            path == "/recv" -> {
                val after = q["after"]?.toLongOrNull() ?: 0L
                // Only wait=1 makes /recv block. hold defaults to 25000 ms and is capped at
                // 120000, so hold=300000 waits at most two minutes. Any other wait value returns
                // at once, even with an empty inbox.
                val hold = if (q["wait"] == "1") (q["hold"]?.toLongOrNull() ?: 25_000L).coerceAtMost(120_000L) else 0L
                val until = System.currentTimeMillis() + hold
                synchronized(lock) {
                    while (true) {
                        val m = members.values.find { it.queue == q["queue"] }
                        if (m == null || m.recv != h("x-token")) return err(401, "bad token")
                        m.lastSeen = System.currentTimeMillis()
                        val items = m.inbox.filter { it.getLong("seq") > after }
                        val left = until - System.currentTimeMillis()
                        if (items.isNotEmpty() || left <= 0 || !running)
                            return 200 to JSONObject().put("messages", JSONArray(items))
                        lock.wait(left)
                    }
                }
            }
            path == "/ack" && body != null -> synchronized(lock) {
                val m = members.values.find { it.queue == h("x-queue") && it.recv == h("x-token") }
                    ?: return err(401, "bad token")
                val upto = body.optLong("upto")
                m.inbox.removeAll { it.getLong("seq") <= upto }
                return 200 to JSONObject().put("ok", true)
            }
            path == "/members" -> {
                member(h) ?: return err(401, "bad token")
                val arr = JSONArray()
                synchronized(lock) {
                    members.values.forEach {
                        arr.put(JSONObject().put("id", it.id).put("name", it.name).put("pub", it.pub)
                            .put("lastSeen", it.lastSeen).put("tz", it.tz))
                    }
                }
                return 200 to JSONObject().put("members", arr)
            }
            path == "/key" && body != null -> {
                val m = member(h) ?: return err(401, "bad token")
                m.pub = body.optString("pub"); m.tz = body.optString("tz")
                return 200 to JSONObject().put("ok", true)
            }
            path == "/turn" -> return 200 to turn()
            path == "/app" -> return 200 to JSONObject().put("version", latestVersion).put("url", latestUrl)
            path.startsWith("/code/") -> {
                val c = path.removePrefix("/code/")
                return when {
                    c == joinCode -> 200 to JSONObject().put("type", "join")
                    synchronized(lock) { members.values.any { it.code == c } } -> 200 to JSONObject().put("type", "invite")
                    else -> err(404, "unknown code")
                }
            }
            path == "/join" && body != null -> {
                if (body.optString("code") != joinCode) return err(403, "bad code")
                val id = addMember(body.optString("name").ifBlank { "Родной" })
                return 200 to JSONObject().put("invite", invite(id))
            }
            path.startsWith("/i/") -> {
                val c = path.removePrefix("/i/")
                val m = synchronized(lock) { members.values.find { it.code == c } } ?: return err(404, "unknown code")
                return 200 to JSONObject().put("invite", invite(m.id))
            }
        }
        return err(404, "not found")
    }

    companion object {
        /**
         * Запуск: `--port 8787 --host <имя этой машины> --latest 0.65 --url <ссылка на APK> Мама Папа …`
         * (оставшиеся слова — участники). Печатает код входа и инвайты участников.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            var port = 8787; var host = InetAddress.getLocalHost().hostName; var latest = "0.64"; var url = ""
            val names = ArrayList<String>()
            var i = 0
            while (i < args.size) {
                when (args[i]) {
                    "--port" -> port = args[++i].toInt()
                    "--host" -> host = args[++i]
                    "--latest" -> latest = args[++i]
                    "--url" -> url = args[++i]
                    else -> names.add(args[i])
                }
                i++
            }
            val relay = RelayServer(host, port, latest, url).start()
            println("Релей: http://$host:${relay.port}/v1")
            println("Код входа в семью: ${relay.joinCode}  (http://$host:${relay.port}/#${relay.joinCode})")
            for (n in names) {
                val id = relay.addMember(n)
                println("$n: код ${relay.inviteCode(id)}  ${relay.link(id)}")
            }
        }
    }
}
