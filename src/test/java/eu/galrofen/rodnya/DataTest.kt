/*
 * Checks the data layer without any UI. It covers end-to-end box encryption against an independent
 * libsodium key pair, invite link parsing for versions 1 and 2, Payload encoding and its padding,
 * the Message JSON round trip, and CallSignal decoding. Every test builds its own inputs; only the
 * encryption test needs a context, which it passes to E2E.init before any other E2E call.
 */
package eu.galrofen.rodnya

import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import com.goterl.lazysodium.interfaces.Box
import eu.galrofen.rodnya.call.CallSignal
import eu.galrofen.rodnya.crypto.E2E
import eu.galrofen.rodnya.data.Invite
import eu.galrofen.rodnya.data.Message
import eu.galrofen.rodnya.data.MsgKind
import eu.galrofen.rodnya.data.Payload
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Чистая логика данных (issue 3): E2E, Invite, Payload, Message, CallSignal. */
@RunWith(RobolectricTestRunner::class)
class DataTest {
    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)
    private fun unb64(s: String) = Base64.decode(s, Base64.NO_WRAP)

    @Test fun e2eBetweenTwoKeyPairs() {
        // E2E.init must run before encryptFor, open or myPublicB64 are used. The separate
        // LazySodium instance below plays the peer.
        E2E.init(ApplicationProvider.getApplicationContext())
        val box = LazySodiumAndroid(SodiumAndroid()) as Box.Native
        val pub = ByteArray(Box.PUBLICKEYBYTES); val sec = ByteArray(Box.SECRETKEYBYTES)
        box.cryptoBoxKeypair(pub, sec)
        val inner = "привет".toByteArray()

        // encryptFor returns a JSON wrapper whose "n" and "c" hold the base64 nonce and
        // ciphertext. The peer opens it with its own secret key and the app's public key.
        val w = JSONObject(String(E2E.encryptFor(b64(pub), "me", inner)!!))
        // The easy box format carries a MAC in the ciphertext, so the plaintext is MACBYTES
        // shorter.
        val ct = unb64(w.getString("c")); val out = ByteArray(ct.size - Box.MACBYTES)
        assertTrue(box.cryptoBoxOpenEasy(out, ct, ct.size.toLong(), unb64(w.getString("n")), unb64(E2E.myPublicB64), sec))
        assertArrayEquals(inner, out)

        val nonce = ByteArray(Box.NONCEBYTES); val back = ByteArray(inner.size + Box.MACBYTES)
        box.cryptoBoxEasy(back, inner, inner.size.toLong(), nonce, unb64(E2E.myPublicB64), sec)
        // Builds the wrapper that open expects: "e" set to 1, the sender id in "s", then the nonce
        // and the ciphertext.
        fun wrap(c: ByteArray) = JSONObject().put("e", 1).put("s", "peer").put("n", b64(nonce)).put("c", b64(c))
            .toString().toByteArray()
        // The key lookup knows only "peer". Any other sender id gets no key.
        val keys = { id: String -> if (id == "peer") b64(pub) else null }
        assertArrayEquals(inner, E2E.open(wrap(back), keys))
        // Changing one ciphertext byte breaks authentication, so open returns null instead of
        // altered bytes.
        assertNull(E2E.open(wrap(back.copyOf().also { it[3] = (it[3] + 1).toByte() }), keys))   // подделка
        assertNull(E2E.open(wrap(back)) { null })                                               // нет ключа
        val plain = """{"k":"text","t":"hi"}""".toByteArray()
        // Bytes that are not an E2E wrapper come back as the very same array, so plaintext passes
        // through unchanged.
        assertSame(plain, E2E.open(plain, keys))
        // With an empty recipient key, encryptFor returns null.
        assertNull(E2E.encryptFor("", "me", inner))
    }

    /**
     * A link is Invite.PREFIX followed by the JSON in URL-safe base64, with no padding and no line
     * breaks.
     */
    private fun link(o: JSONObject) = Invite.PREFIX +
        Base64.encodeToString(o.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    @Test fun inviteParse() {
        val relay = JSONObject().put("host", "h.example").put("relayPort", 9000).put("hosts", listOf("b.example").let { org.json.JSONArray(it) })
        val v2 = JSONObject().put("v", 2).put("relay", relay)
            .put("self", JSONObject().put("id", "m1").put("name", "Ваня").put("token", "T"))
            .put("inbox", JSONObject().put("q", "Q").put("recv", "R"))
        // Whitespace around the link is ignored. The path defaults to "/v1" because the relay
        // object has none.
        val i = Invite.parse("  " + link(v2) + "\n")!!
        assertEquals(listOf("h.example", "9000", "/v1", "m1", "Ваня", "T", "Q", "R", "b.example"),
            listOf(i.host, "${i.relayPort}", i.path, i.selfId, i.selfName, i.memberToken, i.inboxQueue, i.inboxRecv, i.hosts[0]))
        assertTrue(i.isV2)
        // A version 2 invite without "inbox", an invite without "v", and a link without the prefix
        // all parse to null.
        assertNull(Invite.parse(link(JSONObject(v2.toString()).apply { remove("inbox") })))
        assertNull(Invite.parse(link(JSONObject(v2.toString()).apply { remove("v") })))
        assertNull(Invite.parse("https://x/join#" + link(v2).substringAfter('#')))

        val v1 = JSONObject().put("v", 1).put("relay", relay)
            .put("up", JSONObject().put("q", "U").put("recv", "r1"))
            .put("down", JSONObject().put("q", "D").put("send", "s1"))
        val j = Invite.parse(link(v1))!!
        // In version 1 the "down" queue is used for sending and the "up" queue for receiving.
        assertEquals(listOf("D", "s1", "U", "r1"), listOf(j.sendQueue, j.sendToken, j.recvQueue, j.recvToken))
        assertNull(Invite.parse(link(v1.put("up", JSONObject().put("q", "U")))))   // нет recv ни там, ни там
    }

    @Test fun payloadAndMessage() {
        // Every MsgKind survives an encode-decode round trip.
        for (k in MsgKind.values()) assertEquals(k, Payload.decode(Payload.encode(Message(who = "out", kind = k)))!!.kind)
        val text = Message(who = "out", kind = MsgKind.TEXT, text = "да", quote = "ну", quoteWho = "in", timeMillis = 5)
        val wire = Payload.encode(text)
        // The "_" field is present on the wire for a text message.
        assertTrue(JSONObject(String(wire)).has("_"))
        // "да" and "добрый вечер" have different lengths but fall into the same size step, so
        // their encoded sizes match.
        assertEquals(wire.size, Payload.encode(text.copy(text = "добрый вечер")).size)   // длина скрыта шагом 256
        val d = Payload.decode(wire)!!
        assertEquals(listOf("in", "да", "ну", "in", "5"), listOf(d.who, d.text, d.quote, d.quoteWho, "${d.timeMillis}"))
        // A photo payload carries no "_" field.
        assertTrue(!JSONObject(String(Payload.encode(text.copy(kind = MsgKind.PHOTO, imageB64 = "AAAA")))).has("_"))
        assertNull(Payload.decode("не json".toByteArray()))

        val voice = Message(who = "in", kind = MsgKind.VOICE, audioB64 = "AAAA", hasAudio = true, durationSec = 3)
        // The JSON round trip keeps every field except audioB64, which comes back empty.
        assertEquals(voice.copy(audioB64 = ""), Message.fromJson(voice.toJson()))
        // An unknown kind name makes fromJson throw rather than return a message.
        assertTrue(runCatching { Message.fromJson(voice.toJson().put("kind", "GIF")) }.isFailure)
    }

    @Test fun callSignal() {
        val s = CallSignal(CallSignal.Type.ICE, "c1", cand = "candidate:1", mid = "0", idx = 1, name = "Ваня")
        // An ICE signal round-trips unchanged. An unknown "sig" type and an ordinary message
        // payload both decode to null.
        assertEquals(s, CallSignal.decode(s.encode()))
        assertNull(CallSignal.decode("""{"sig":"dance","call":"c1"}""".toByteArray()))
        assertNull(CallSignal.decode(Payload.encode(Message(who = "out", kind = MsgKind.TEXT))))
    }
}
