/*
 * Holds one chat entry of any kind and converts it to and from a JSONObject for storage. toJson
 * writes every field except audioB64, so a reloaded voice message keeps only its hasAudio flag and
 * duration.
 */
package eu.galrofen.rodnya.data

import java.util.UUID

import org.json.JSONObject

/**
 * Unless given, id is a fresh random UUID and timeMillis the construction time, so each newly
 * built message gets its own id and timestamp.
 */
data class Message(
    val id: String = UUID.randomUUID().toString(),
    val who: String,          // "in" / "out"
    val fromId: String = "",
    val fromName: String = "",
    val kind: MsgKind,
    val text: String = "",
    val durationSec: Int = 0, // voice length
    val caption: String = "", // photo caption
    // Photo: compressed JPEG as base64.
    val imageB64: String = "",
    // Voice: audio as base64; not stored by toJson().
    val audioB64: String = "",
    val hasAudio: Boolean = false,
    val pending: Boolean = false,
    val loaded: Boolean = false,
    val answered: Boolean = false, // call: answered vs missed
    val reason: String = "",       // call reason for CallReason.of, "" = none
    val quote: String = "",        // text being replied to, "" = not a reply
    val quoteWho: String = "",     // "in" / "out" — whose line was quoted
    val timeMillis: Long = System.currentTimeMillis(),
) {
    /**
     * Most keys match the field names; dur, img and ts are the short ones. kind is saved as its
     * enum name so fromJson can read it back with valueOf.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("who", who).put("kind", kind.name)
        .put("fromId", fromId).put("fromName", fromName)
        .put("text", text).put("dur", durationSec).put("caption", caption)
        .put("img", imageB64)
        .put("hasAudio", hasAudio)
        .put("pending", pending)
        .put("loaded", loaded).put("answered", answered).put("reason", reason)
        .put("quote", quote).put("quoteWho", quoteWho)
        .put("ts", timeMillis)

    companion object {
        // who and kind are required: a missing one throws JSONException, and an unknown kind name
        // throws IllegalArgumentException. Other missing keys become empty, zero or false; a
        // missing id becomes an empty string, and a missing ts becomes the load time.
        fun fromJson(o: JSONObject) = Message(
            id = o.optString("id"),
            who = o.getString("who"),
            fromId = o.optString("fromId"),
            fromName = o.optString("fromName"),
            kind = MsgKind.valueOf(o.getString("kind")),
            text = o.optString("text"),
            durationSec = o.optInt("dur"),
            caption = o.optString("caption"),
            imageB64 = o.optString("img"),
            hasAudio = o.optBoolean("hasAudio"),
            pending = o.optBoolean("pending"),
            loaded = o.optBoolean("loaded"),
            answered = o.optBoolean("answered"),
            reason = o.optString("reason"),
            quote = o.optString("quote"),
            quoteWho = o.optString("quoteWho"),
            timeMillis = o.optLong("ts", System.currentTimeMillis()),
        )
    }
}
