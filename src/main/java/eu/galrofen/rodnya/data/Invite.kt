/*
 * Turns an invite link into a typed record of relay connection settings plus per-version queue
 * credentials. parse checks the prefix, decodes the Base64 tail to UTF-8 JSON, and reads the
 * shared relay block into a base Invite. It then copies in the self and inbox fields for version 2
 * and above, or the up and down queue fields for version 1. Any other version, missing required
 * key or decode error yields null instead of an exception.
 */
package eu.galrofen.rodnya.data

import android.util.Base64
import org.json.JSONObject

/**
 * Invite-ссылка `rodnya://join#<b64url(json)>`.
 * v2: self {id, name, token} + inbox-очередь (q, recv).
 * v1: up/down очереди (send/recv). parse() поддерживает оба.
 */
data class Invite(
    val version: Int,
    val host: String,
    val port: Int,
    val relayPort: Int,
    val path: String,
    val sni: String,
    val pbk: String,
    val sid: String,
    val hosts: List<String> = emptyList(),
    val turnUrl: String = "",
    val turnUser: String = "",
    val turnPass: String = "",
    val turnUrls: List<String> = emptyList(),
    // v2
    val selfId: String = "",
    val selfName: String = "",
    val memberToken: String = "",
    val inboxQueue: String = "",
    val inboxRecv: String = "",
    // v1
    val peer: String = "",
    val sendQueue: String = "",
    val sendToken: String = "",
    val recvQueue: String = "",
    val recvToken: String = "",
    val raw: String = "",
) {
    val isV2: Boolean get() = version >= 2

    companion object {
        const val PREFIX = "rodnya://join#"

        /**
         * Returns null for a link without the prefix, for a version below 1 (v defaults to 0 when
         * absent), and for any exception raised while decoding or reading required keys.
         */
        fun parse(link: String): Invite? {
            val trimmed = link.trim()
            if (!trimmed.startsWith(PREFIX)) return null
            return try {
                val b64 = trimmed.removePrefix(PREFIX)
                // The flags select the URL-safe alphabet, no padding and no line wraps; malformed
                // input throws IllegalArgumentException, which the catch below turns into null.
                val bytes = Base64.decode(b64, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
                val root = JSONObject(String(bytes, Charsets.UTF_8))
                val version = root.optInt("v", 0)
                val relay = root.getJSONObject("relay")
                // The base record is built from the relay object alone: only relay.host is
                // required, and the other fields fall back to defaults such as port 443, relayPort
                // 8787 and path "/v1".
                val inv = Invite(
                    version = version,
                    host = relay.getString("host"),
                    port = relay.optInt("port", 443),
                    relayPort = relay.optInt("relayPort", 8787),
                    path = relay.optString("path", "/v1"),
                    sni = relay.optString("sni"),
                    pbk = relay.optString("pbk"),
                    sid = relay.optString("sid"),
                    hosts = relay.optJSONArray("hosts")?.let { a -> (0 until a.length()).map { a.getString(it) } }
                        ?: emptyList(),
                    turnUrl = relay.optJSONObject("turn")?.optString("url") ?: "",
                    turnUser = relay.optJSONObject("turn")?.optString("user") ?: "",
                    turnPass = relay.optJSONObject("turn")?.optString("pass") ?: "",
                    turnUrls = relay.optJSONObject("turn")?.optJSONArray("urls")
                        ?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList(),
                    raw = trimmed,
                )
                // Version 3 and above also take this branch because the check is >= 2, the same
                // test isV2 uses.
                if (version >= 2) {
                    val self = root.getJSONObject("self")
                    val inbox = root.getJSONObject("inbox")
                    inv.copy(
                        selfId = self.getString("id"),
                        selfName = self.optString("name", "\u042f"),
                        memberToken = self.getString("token"),
                        inboxQueue = inbox.getString("q"),
                        inboxRecv = inbox.getString("recv"),
                    )
                } else if (version == 1) {
                    val up = root.getJSONObject("up")
                    val down = root.getJSONObject("down")
                    // Either role may sit in either object, so up {q, recv} with down {q, send}
                    // takes send from down and recv from up.
                    val send = if (up.has("send")) up else down
                    val recv = if (up.has("recv")) up else down
                    // Handles the case where neither object carries the needed key, returning null
                    // before getString would throw.
                    if (!send.has("send") || !recv.has("recv")) return null
                    inv.copy(
                        peer = root.optString("peer", "\u0420\u043e\u0434\u043d\u043e\u0439"),
                        sendQueue = send.getString("q"),
                        sendToken = send.getString("send"),
                        recvQueue = recv.getString("q"),
                        recvToken = recv.getString("recv"),
                    )
                } else null
            } catch (e: Exception) {
                null
            }
        }
    }
}
