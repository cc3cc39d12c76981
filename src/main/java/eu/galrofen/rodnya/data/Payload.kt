package eu.galrofen.rodnya.data

import android.content.Context

import eu.galrofen.rodnya.R

import java.util.Locale

import org.json.JSONObject

/**
 * The in-message payload format.
 *
 * {k, t, d, c, img, a, answered, reason, q, qw, ts, _}
 *  k = kind (text, voice, photo, call)
 *  t = text
 *  d = durationSec
 *  c = caption (photo)
 *  img = image as base64 (photo)
 *  a = audio as base64 (voice)
 *  answered = call answered
 *  reason = call reason
 *  q = quoted text
 *  qw = whose line was quoted
 *  ts = timestamp (ms)
 *  _ = padding up to a multiple of 256 characters
 */
object Payload {

    fun encode(m: Message): ByteArray {
        val o = JSONObject()
            .put("k", m.kind.name.lowercase())
            .put("t", m.text)
            .put("d", m.durationSec)
            .put("c", m.caption)
            .put("img", m.imageB64)
            .put("a", m.audioB64)
            .put("answered", m.answered)
            .put("reason", m.reason)
            .put("q", m.quote)
            .put("qw", m.quoteWho)
            .put("ts", m.timeMillis)
        // Only messages without photo or voice data are padded.
        if (m.imageB64.isEmpty() && m.audioB64.isEmpty()) {
            // Padding counts the UTF-8 bytes that go on the wire, so Cyrillic text hides its length too.
            val len = o.toString().toByteArray(Charsets.UTF_8).size
            // Rounds up to the next 256 step with at least 16 chars of headroom, e.g. len 300
            // gives (316/256 + 1) * 256 = 512 and padLen 205.
            val total = (((len + 16) / 256) + 1) * 256
            val padLen = (total - len - 7).coerceAtLeast(0) // 7 = length of ,"_":""
            o.put("_", ".".repeat(padLen))
        }
        return o.toString().toByteArray(Charsets.UTF_8)
    }

    /** null = not a compatible message. */
    fun decode(payload: ByteArray): Message? = try {
        // Bad UTF-8 is replaced rather than thrown. Input that is not a JSON object throws and
        // ends up as null.
        val o = JSONObject(String(payload, Charsets.UTF_8))
        // Decoded messages are always incoming and get a fresh id. A missing or unknown "k"
        // becomes TEXT. Nothing counts as loaded yet: in saver mode a photo waits for a tap.
        Message(
            who = "in",
            kind = when (o.optString("k")) {
                "voice" -> MsgKind.VOICE
                "photo" -> MsgKind.PHOTO
                "call" -> MsgKind.CALL
                else -> MsgKind.TEXT
            },
            text = o.optString("t"),
            durationSec = o.optInt("d"),
            caption = o.optString("c"),
            imageB64 = o.optString("img"),
            audioB64 = o.optString("a"),
            loaded = false,
            answered = o.optBoolean("answered"),
            reason = o.optString("reason"),
            quote = o.optString("q"),
            quoteWho = o.optString("qw"),
            timeMillis = o.optLong("ts", System.currentTimeMillis()),
        )
    } catch (_: Exception) {
        null
    }

    /** Short text preview of a message. */
    fun preview(ctx: Context, m: Message): String = when (m.kind) {
        MsgKind.VOICE -> ctx.getString(R.string.preview_voice)
        MsgKind.PHOTO -> ctx.getString(R.string.preview_photo) +
            if (m.caption.isNotEmpty()) " · " + m.caption else ""
        MsgKind.CALL -> callText(ctx, m)
        MsgKind.TEXT -> m.text
    }

    /**
     * Text for a call entry, plus " · <reason>" when the message carries a
     * known call reason.
     */
    fun callText(ctx: Context, m: Message): String {
        val base = ctx.getString(
            when {
                // Answered is checked before direction, so each of the four answered/direction
                // pairs gets its own string.
                m.answered && m.who == "out" -> R.string.call_you_called
                m.answered -> R.string.call_incoming_log
                m.who == "out" -> R.string.call_missed_out
                else -> R.string.call_missed_in
            }
        )
        // An empty or unrecognised reason yields the plain base text. The label is lowercased in
        // the device locale.
        val reason = CallReason.of(m.reason)?.let { ctx.getString(it.labelRes).lowercase(Locale.getDefault()) }
            ?: return base
        return "$base · $reason"
    }
}
