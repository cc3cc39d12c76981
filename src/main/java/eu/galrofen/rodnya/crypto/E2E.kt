package eu.galrofen.rodnya.crypto

import android.content.Context
import android.util.Base64
import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import com.goterl.lazysodium.interfaces.Box
import org.json.JSONObject

/**
 * End-to-end шифрование поверх транспорта (LazySodium/NaCl Box). Пара ключей
 * создаётся один раз и хранится в настройках приложения.
 *
 * Обёртка сообщения: {"e":1,"s":отправитель,"n":base64 nonce,"c":base64 шифротекст}.
 * Payload без обёртки open() отдаёт как есть.
 */
object E2E {
    private val ls = LazySodiumAndroid(SodiumAndroid())
    private var ready = false
    private var myPub = ByteArray(0)
    private var mySec = ByteArray(0)

    val available: Boolean get() = ready

    /** Наш публичный ключ в base64 (пусто, пока ключи не готовы). */
    val myPublicB64: String get() = if (ready) b64(myPub) else ""

    fun init(context: Context) {
        if (ready) return
        try {
            val prefs = context.applicationContext
                .getSharedPreferences("rodnya_keys", Context.MODE_PRIVATE)
            val pub = prefs.getString("pub", null)
            val sec = prefs.getString("sec", null)
            if (pub != null && sec != null) {
                myPub = unb64(pub)
                mySec = unb64(sec)
            } else {
                val p = ByteArray(Box.PUBLICKEYBYTES)
                val s = ByteArray(Box.SECRETKEYBYTES)
                ls.cryptoBoxKeypair(p, s)
                myPub = p
                mySec = s
                prefs.edit().putString("pub", b64(p)).putString("sec", b64(s)).apply()
            }
            ready = true
        } catch (_: Throwable) {
            ready = false
        }
    }

    /** Шифрует inner для получателя и заворачивает в JSON-обёртку; null при ошибке. */
    fun encryptFor(recipientPubB64: String, senderId: String, inner: ByteArray): ByteArray? {
        if (!ready || recipientPubB64.isEmpty()) return null
        return try {
            val pub = unb64(recipientPubB64)
            val nonce = ls.nonce(Box.NONCEBYTES)
            val ct = ByteArray(inner.size + Box.MACBYTES)
            if (!ls.cryptoBoxEasy(ct, inner, inner.size.toLong(), nonce, pub, mySec)) null
            else JSONObject()
                .put("e", 1)
                .put("s", senderId)
                .put("n", b64(nonce))
                .put("c", b64(ct))
                .toString().toByteArray(Charsets.UTF_8)
        } catch (_: Throwable) { null }
    }

    /**
     * Расшифровать принятый payload. senderPubOf(ник отправителя) -> pubKeyB64 | null.
     * Возвращает расшифрованный inner, сам payload если обёртки нет, или null,
     * если обёртку не удалось открыть.
     */
    fun open(payload: ByteArray, senderPubOf: (String) -> String?): ByteArray? {
        val o = try {
            JSONObject(String(payload, Charsets.UTF_8))
        } catch (_: Exception) { return payload }
        if (o.optInt("e", 0) != 1) return payload  // не обёртка — открытый payload как есть
        return try {
            val sender = o.optString("s")
            val senderPub = senderPubOf(sender)?.takeIf { it.isNotEmpty() } ?: return null
            val nonce = unb64(o.getString("n"))
            val ct = unb64(o.getString("c"))
            val inner = ByteArray(ct.size - Box.MACBYTES)
            if (ls.cryptoBoxOpenEasy(inner, ct, ct.size.toLong(), nonce, unb64(senderPub), mySec)) inner else null
        } catch (_: Throwable) { null }
    }

    private fun b64(b: ByteArray): String = Base64.encodeToString(b, Base64.NO_WRAP)
    private fun unb64(s: String): ByteArray = Base64.decode(s, Base64.NO_WRAP)
}
