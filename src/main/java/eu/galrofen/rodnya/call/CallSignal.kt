/*
 * Carries one call signal as flat JSON in UTF-8 bytes and parses it back. encode writes the type
 * in lowercase under "sig", and decode uppercases it, so "offer" maps back to OFFER.
 */
package eu.galrofen.rodnya.call

import org.json.JSONObject

/** сигнал звонка для пересылки связью */
data class CallSignal(
    val type: Type,
    val callId: String,
    val sdp: String = "",
    val cand: String = "",
    val mid: String = "",
    val idx: Int = 0,
    val name: String = ""
) {
    enum class Type { OFFER, ANSWER, ICE, HANGUP, BUSY }

    /** JSON в байтах UTF-8 */
    fun encode(): ByteArray = JSONObject()
        .put("sig", type.name.lowercase())
        .put("call", callId)
        .put("sdp", sdp).put("cand", cand).put("mid", mid).put("idx", idx)
        .put("name", name).toString().toByteArray(Charsets.UTF_8)

    companion object {
        /** null если не сигнал звонка */
        fun decode(payload: ByteArray): CallSignal? =
            try {
                val j = JSONObject(String(payload, Charsets.UTF_8))
                // A payload without "sig" gives null. An unknown sig name or bytes that are not
                // JSON throw, and the catch turns that into null too. Other absent fields fall
                // back to the optString and optInt defaults.
                if (!j.has("sig")) null
                else CallSignal(
                    Type.valueOf(j.getString("sig").uppercase()),
                    j.optString("call"), j.optString("sdp"),
                    j.optString("cand"), j.optString("mid"),
                    j.optInt("idx"), j.optString("name")
                )
            } catch (e: Exception) { null }
    }
}
