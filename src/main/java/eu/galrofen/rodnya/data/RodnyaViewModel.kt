/*
 * Holds the UI state for a family messenger as Compose snapshot state: contacts, per-contact
 * message lists, unread counts, presence, recording and photo drafts, and settings, each mirrored
 * as JSON strings in the "rodnya" SharedPreferences. Outgoing messages go through deliver. When
 * linked to a relay, it stores a pending copy and sends through RelayHub on an IO coroutine,
 * clearing the flag on success. Unsent messages are retried by flushQueues from a 30-second loop
 * and whenever the connection goes from offline to online. attachRelay wires RelayHub and
 * CallManager callbacks into this state, and detachHub unhooks the RelayHub ones on reset,
 * forgetInvite, importInvite and onCleared. The init blocks run in textual order: contacts and
 * messages load, a stored v2 invite reattaches the relay, then unread counts load and old media is
 * pruned.
 */
package eu.galrofen.rodnya.data

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import eu.galrofen.rodnya.BuildConfig
import eu.galrofen.rodnya.R
import eu.galrofen.rodnya.call.CallManager
import eu.galrofen.rodnya.service.RelayService
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class RodnyaViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * All persisted state lives in this one file under keys such as onboarded, nick, saver, theme,
     * call_stages, invite, contacts, messages, unread and skipUpdate, and reset clears the whole
     * file.
     */
    private val store: SharedPreferences = app.getSharedPreferences("rodnya", Context.MODE_PRIVATE)
    private val demoTransport = FakeTransport()

    /**
     * Job of the one-second counter started by startRecording; stopRecording and cancelRecording
     * cancel it so it cannot later call stopRecording on a recording that was already ended.
     */
    private var recTicker: Job? = null

    /**
     * Set by attachRelay; deliver and flushQueues branch on it to either send through the relay or
     * only change local lists.
     */
    var linked by mutableStateOf(false); private set

    var onboarded by mutableStateOf(store.getBoolean("onboarded", false)); private set
    var nick by mutableStateOf(store.getString("nick", "") ?: ""); private set
    var saver by mutableStateOf(store.getBoolean("saver", false)); private set

    var conn by mutableStateOf(ConnState.OK); private set
    var themeMode by mutableStateOf(store.getInt("theme", 0)); private set
    var showCallStages by mutableStateOf(store.getBoolean("call_stages", false)); private set
    fun setTheme(mode: Int) { themeMode = mode; store.edit().putInt("theme", mode).apply() }
    fun toggleCallStages() {
        showCallStages = !showCallStages
        store.edit().putBoolean("call_stages", showCallStages).apply()
    }
    /**
     * Nick and the onboarded flag go into one edit so they are stored together.
     */
    fun finishOnboarding(chosenNick: String) {
        nick = chosenNick; onboarded = true
        store.edit().putString("nick", chosenNick).putBoolean("onboarded", true).apply()
    }

    /**
     * Only an offline-to-online transition flushes; going from an offline state to an online one
     * triggers flushQueues, while online to online does not. demoTransport receives each state as
     * well.
     */
    fun switchConn(s: ConnState) {
        val cameBack = !conn.online && s.online
        conn = s
        demoTransport.state = s
        if (cameBack) flushQueues()
    }

    val contacts = mutableStateListOf<Contact>()

    /**
     * Keyed by contact id, each value an observable list in display order; list() creates missing
     * entries, so callers can append without a null check.
     */
    val messages = mutableStateMapOf<String, SnapshotStateList<Message>>()

    /**
     * scheduleReply picks one of these at random, only for these two ids and only on the unlinked
     * path of deliver.
     */
    private val autoReply = mapOf(
        "mama" to listOf("Слава богу. Береги себя ❤", "Поняла, сынок. Целую", "Хорошо, буду ждать звонка"),
        "sestra" to listOf("Ага, договорились!", "Супер, до встречи"),
    )

    /**
     * The relay is attached only when the stored invite parses and is v2; otherwise the model
     * stays unlinked with the stored contacts and messages.
     */
    init {
        loadContacts()
        loadMessages()
        val saved = store.getString("invite", null)
        if (saved != null) {
            val inv = Invite.parse(saved)
            if (inv != null && inv.isV2) attachRelay(inv)
        }
        startRetryLoop()
    }

    /**
     * Runs for the life of viewModelScope. Every 30 seconds it refreshes members when linked, and
     * it flushes only when linked, online and at least one message is pending, so an idle loop
     * sends nothing.
     */
    private fun startRetryLoop() {
        viewModelScope.launch {
            while (true) {
                delay(30_000)
                if (linked) RelayHub.refreshMembers() // присутствие и новые участники
                if (linked && conn.online && messages.values.any { it.any { m -> m.pending } }) {
                    flushQueues()
                }
            }
        }
    }

    /**
     * When unlinked there is no relay to send through, so pending messages just lose the flag.
     * When linked, resend receives the index captured during this pass.
     */
    private fun flushQueues() {
        messages.forEach { (cid, list) ->
            list.indices.forEach { i ->
                if (list[i].pending) {
                    if (linked) resend(cid, i, list[i])
                    else list[i] = list[i].copy(pending = false)
                }
            }
        }
        persistMessages()
    }

    /**
     * Ids with a send currently running. It is synchronized because adds and removes can come from
     * different threads, such as deliver's completion handler.
     */
    private val inFlight: MutableSet<String> =
        Collections.synchronizedSet(HashSet())
    /**
     * A false result from add means this id is already being sent, so no second send starts. On
     * success the flag is cleared only if the same message still sits at the captured index;
     * otherwise it stays pending for a later flush.
     */
    private fun resend(cid: String, index: Int, msg: Message) {
        if (!inFlight.add(msg.id)) return
        viewModelScope.launch {
            val ok = try { resendOk(cid, msg) } finally { inFlight.remove(msg.id) }
            if (ok) {
                val list = messages[cid] ?: return@launch
                if (index in list.indices && list[index].id == msg.id) {
                    list[index] = list[index].copy(pending = false)
                    persistMessages()
                }
            }
        }
    }

    /**
     * Returns false without sending when there is no hub or the contact is gone. A group message
     * goes to each member separately and counts as sent if any member accepted it; for example,
     * member sends of false, true, false give true.
     */
    private suspend fun resendOk(cid: String, msg: Message): Boolean = withContext(Dispatchers.IO) {
        val hub = RelayHub.current() ?: return@withContext false
        val contact = contacts.find { it.id == cid } ?: return@withContext false
        val prepared = withAudio(msg)
        var ok = false
        if (contact.isGroup) {
            for (m in contact.memberList) {
                if (hub.send(m, prepared)) ok = true
            }
        } else if (hub.send(cid, prepared)) ok = true
        ok
    }

    /**
     * Stored copies keep audioB64 empty, so the payload is rebuilt from the voice file before
     * sending. msg is returned unchanged when it has no audio, already carries the payload, or the
     * file is gone (for example after cleanupOldMedia). NO_WRAP keeps the base64 on one line.
     */
    internal fun withAudio(msg: Message): Message {
        if (!msg.hasAudio || msg.audioB64.isNotEmpty()) return msg
        val f = Voice.fileFor(getApplication(), msg.id)
        if (!f.exists()) return msg
        val b64 = Base64.encodeToString(f.readBytes(), Base64.NO_WRAP)
        return msg.copy(audioB64 = b64)
    }

    var recording by mutableStateOf(false); private set
    var recordedSec by mutableStateOf(0); private set
    /**
     * Set when the permission is missing or Voice.startRecording fails; cleared only by
     * dismissMicError.
     */
    var micFailed by mutableStateOf(false); private set

    fun dismissMicError() { micFailed = false }

    /**
     * Holds a string resource id, and 0 means there is no error to show.
     */
    var voiceError by mutableStateOf(0); private set
    fun dismissVoiceError() { voiceError = 0 }
    /**
     * Contact id kept so that the ticker's automatic stop at Voice.MAX_SECONDS knows which chat
     * the draft belongs to.
     */
    private var recordingFor = ""

    fun startRecording(contactId: String) { recordingFor = contactId; startRecording() }

    /**
     * A finished recording awaiting send or drop; its message is in no list until sendVoiceDraft
     * delivers it.
     */
    data class VoiceDraft(val message: Message, val contactId: String)
    var voiceDraft by mutableStateOf<VoiceDraft?>(null); private set

    /**
     * Empty data with failed false means the photo is still being prepared, failed true means
     * preparePhoto returned null, and non-empty data is ready to send.
     */
    data class PhotoDraft(val data: String = "", val failed: Boolean = false)
    var photoDraft by mutableStateOf<PhotoDraft?>(null); private set
    fun dismissPhoto() { photoDraft = null }
    var lastCallPeer by mutableStateOf(""); private set
    /**
     * Peer id for which the user should be asked why an outgoing call went unanswered; empty means
     * no prompt.
     */
    var askReasonFor by mutableStateOf(""); private set
    fun dismissReason() { askReasonFor = "" }

    /**
     * The reason message is stored locally with no pending flag and sent once on IO. If there is
     * no hub, it is not queued for retry.
     */
    fun sendCallReason(peerId: String, reason: CallReason) {
        askReasonFor = ""
        val msg = Message(who = "out", kind = MsgKind.CALL, answered = false, reason = reason.name)
        list(peerId).add(msg)
        persistMessages()
        viewModelScope.launch(Dispatchers.IO) {
            RelayHub.current()?.send(peerId, msg)
        }
    }

    /**
     * Maps a contact id to its last-seen epoch millis and time zone id, as filled by syncFamily. A
     * last-seen of 0 is treated as unknown.
     */
    val presence = mutableStateMapOf<String, Pair<Long, String>>()
    /**
     * persistUnread writes only positive counts, so chats read down to zero drop out of the stored
     * JSON.
     */
    val unread = mutableStateMapOf<String, Int>()

    /**
     * This block runs after the first one, so messages are already loaded when cleanupOldMedia
     * scans them. Any failure there is swallowed so startup continues.
     */
    init {
        loadUnread()
        try { cleanupOldMedia() } catch (e: Throwable) {}
    }

    data class Toast(val contactId: String, val who: String, val text: String, val at: Long)
    var toast by mutableStateOf<Toast?>(null); private set
    fun dismissToast() { toast = null }
    var update by mutableStateOf<Pair<String, String>?>(null); private set

    /**
     * The dismissed version is stored under skipUpdate, so checkUpdate stays quiet for that exact
     * version only; a later one is shown again.
     */
    fun dismissUpdate() {
        update?.let {
            store.edit().putString("skipUpdate", it.first).apply()
        }
        update = null
    }

    /**
     * The automatic check on linking stays silent on failure and honours skipUpdate.
     * checkUpdateNow ignores skipUpdate and reports FAILED or LATEST.
     */
    private fun checkUpdate() {
        viewModelScope.launch {
            val found = withContext(Dispatchers.IO) { eu.galrofen.rodnya.data.checkUpdate() } ?: return@launch
            val skip = store.getString("skipUpdate", "")
            if (found.first == skip) return@launch
            if (newerThan(found.first, appVersion)) update = found
        }
    }

    val appVersion: String get() = BuildConfig.VERSION_NAME

    enum class UpdateCheck { IDLE, CHECKING, LATEST, FAILED }
    var updateCheck by mutableStateOf(UpdateCheck.IDLE); private set

    /**
     * The CHECKING guard stops overlapping requests from repeated calls. When a newer version is
     * found, the result lands in update and the status returns to IDLE.
     */
    fun checkUpdateNow() {
        if (updateCheck == UpdateCheck.CHECKING) return
        updateCheck = UpdateCheck.CHECKING
        viewModelScope.launch {
            val found = withContext(Dispatchers.IO) { eu.galrofen.rodnya.data.checkUpdate() }
            updateCheck = when {
                found == null -> UpdateCheck.FAILED
                newerThan(found.first, appVersion) -> { update = found; UpdateCheck.IDLE }
                else -> UpdateCheck.LATEST
            }
        }
    }

    /**
     * Compares dot-separated numbers, treating missing parts as 0 and dropping non-numeric parts.
     * For example, "1.10" vs "1.9" compares 10 > 9, giving true, and "1.2" vs "1.2.0" is equal,
     * giving false. "1.2-beta" parses as [1], because "2-beta" is not an integer.
     */
    private fun newerThan(a: String, b: String): Boolean {
        val pa = a.split('.').mapNotNull { it.toIntOrNull() }
        val pb = b.split('.').mapNotNull { it.toIntOrNull() }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val x = pa.getOrElse(i) { 0 }; val y = pb.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    /**
     * Recording the open chat makes uiSink skip unread counting and toasts for it until closeChat.
     */
    fun markRead(contactId: String) {
        openedChat = contactId; unread[contactId] = 0; persistUnread()
    }

    fun closeChat() { openedChat = "" }

    private fun persistUnread() {
        val j = JSONObject()
        unread.forEach { (k, v) -> if (v > 0) j.put(k, v) }
        store.edit().putString("unread", j.toString()).apply()
    }

    private fun loadUnread() {
        val raw = store.getString("unread", null) ?: return
        try {
            val j = JSONObject(raw)
            j.keys().forEach { unread[it] = j.getInt(it) }
        } catch (e: Throwable) {}
    }

    /**
     * The cutoff is now minus 10 × 86,400,000 ms = 864,000,000 ms. Older messages keep their text
     * but lose image data (loaded resets) and their audio flag and file. Afterwards, any file in
     * the voice directory modified before the cutoff is deleted, including files no message points
     * to.
     */
    private fun cleanupOldMedia() {
        val cutoff = System.currentTimeMillis() - MEDIA_KEEP_DAYS * 86_400_000L
        var touched = false
        messages.values.forEach { lst ->
            for (i in lst.indices) {
                val m = lst[i]
                if (m.timeMillis < cutoff) {
                    if (m.imageB64.isNotEmpty()) {
                        lst[i] = m.copy(imageB64 = "", loaded = false)
                        touched = true
                    }
                    // Reads lst[i] rather than m, so the image change just made above is kept in
                    // this copy.
                    if (lst[i].hasAudio) {
                        // Чистим файл с диска, само сообщение остаётся в ленте
                        val f = Voice.fileFor(
                            getApplication(), m.id)
                        if (f.exists()) f.delete()
                        lst[i] = lst[i].copy(hasAudio = false)
                        touched = true
                    }
                }
            }
        }
        try {
            val dir = File(getApplication<Application>().filesDir, "voice")
            dir.listFiles()?.forEach { if (it.lastModified() < cutoff) it.delete() }
        } catch (e: Throwable) {}
        if (touched) persistMessages()
    }

    /**
     * Id of the chat on screen, or empty when none; written only by markRead and closeChat.
     */
    var openedChat = ""
        private set
    /**
     * On the linked path, sending runs on IO and the flag is cleared on Main in the same list
     * instance, found by id rather than index. On the unlinked path, nothing goes over the
     * network.
     */
    private fun deliver(contactId: String, msg: Message) {
        if (linked) {
            val lst = list(contactId)
            // The stored copy drops the audio payload so the saved JSON stays small. It stays
            // pending until a send succeeds; otherwise the retry loop picks it up. Its id is in
            // inFlight while this first send runs, so a flush meanwhile does not send it again.
            lst.add(msg.copy(audioB64 = "", pending = true))
            persistMessages()
            inFlight.add(msg.id)
            viewModelScope.launch {
                withContext(Dispatchers.IO) {
                    val hub = RelayHub.current() ?: return@withContext
                    val contact = contacts.find { it.id == contactId } ?: return@withContext
                    val prepared = withAudio(msg)
                    var ok = false
                    if (contact.isGroup) {
                        contact.memberList.forEach { if (hub.send(it, prepared)) ok = true }
                    } else {
                        ok = hub.send(contactId, prepared)
                    }
                    if (ok) {
                        withContext(Dispatchers.Main) {
                            // Снимаем флаг в том же списке, куда сообщение добавили
                            val i = lst.indexOfFirst { it.id == msg.id }
                            if (i >= 0) lst[i] = lst[i].copy(pending = false)
                            persistMessages()
                        }
                    }
                }
            }.invokeOnCompletion { inFlight.remove(msg.id) }
            return
        }
        // While unlinked, an offline send is stored as pending, and an online one triggers a
        // canned reply instead.
        val off = !conn.online
        list(contactId).add(msg.copy(audioB64 = "", pending = off))
        persistMessages()
        if (!off) scheduleReply(contactId)
    }

    /**
     * Returns early if a recording is already running.
     */
    fun startRecording() {
        if (recording) return
        val app = getApplication<Application>()
        if (ContextCompat.checkSelfPermission(
                app, android.Manifest.permission.RECORD_AUDIO) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // If a permission handler is registered, the request is delegated to it. The mic error
            // is shown either way.
            CallManager.onNeedMic?.invoke(); micFailed = true
            return
        }
        if (!Voice.startRecording(app)) {
            micFailed = true
            return
        }
        // The ticker counts whole seconds up to Voice.MAX_SECONDS and then stops the recording
        // itself for recordingFor. The duration later stored is this counter, not a file
        // measurement.
        recording = true
        recordedSec = 0
        recTicker = viewModelScope.launch {
            while (recording && recordedSec < Voice.MAX_SECONDS) {
                delay(1000)
                recordedSec++
            }
            if (recording) stopRecording(recordingFor)
        }
    }


    /**
     * Discards the recording without a draft. recording goes false first, so a running ticker
     * leaves its loop without auto-stopping.
     */
    fun cancelRecording() {
        recording = false
        recTicker?.cancel(); recTicker = null
        Voice.cancelRecording()
        recordedSec = 0
    }

    /**
     * The early return means the ticker's automatic stop and a user stop cannot both process the
     * same recording.
     */
    fun stopRecording(contactId: String) {
        if (!recording) return
        recording = false
        recTicker?.cancel(); recTicker = null
        // The count is captured before it resets, because recordingMessage needs the duration.
        val dur = recordedSec
        recordedSec = 0
        val file = Voice.stopRecording()
        if (file == null) {
            // Voice.lastTooShort selects between the too-short and generic failure messages.
            voiceError = if (Voice.lastTooShort)
                R.string.voice_too_short
            else R.string.voice_failed
            return
        }
        // The message is built on IO and only becomes a draft; nothing is sent until
        // sendVoiceDraft.
        viewModelScope.launch {
            val msg = withContext(Dispatchers.IO) {
                recordingMessage(file, dur)
            }
            voiceDraft = VoiceDraft(msg, contactId)
        }
    }

    fun sendVoiceDraft() {
        val d = voiceDraft ?: return
        // The draft is cleared before delivering, so a repeated call finds null and returns.
        voiceDraft = null
        Voice.stop()
        deliver(d.contactId, d.message)
    }

    /**
     * The recorded file is deleted because its message never entered a list; deletion errors are
     * ignored.
     */
    fun dropVoiceDraft() {
        val d = voiceDraft ?: return
        voiceDraft = null
        Voice.stop()
        try {
            Voice.fileFor(getApplication(), d.message.id).delete()
        } catch (e: Throwable) {}
    }


    /**
     * An empty PhotoDraft appears at once as the preparing state and is replaced when preparePhoto
     * finishes on IO.
     */
    fun pickPhoto(uri: Uri) {
        photoDraft = PhotoDraft()
        viewModelScope.launch {
            val b64 = withContext(Dispatchers.IO) {
                preparePhoto(uri)
            }
            photoDraft = if (b64 == null) PhotoDraft(failed = true)
                         else PhotoDraft(data = b64)
        }
    }

    fun sendPhoto(contactId: String, caption: String) {
        val d = photoDraft ?: return
        // Does nothing while the draft is preparing or has failed, since both have empty data.
        if (d.data.isEmpty()) return
        photoDraft = null
        deliver(contactId, Message(
            who = "out", kind = MsgKind.PHOTO,
            imageB64 = d.data, caption = caption.trim(),
            loaded = true))
    }


    /**
     * Call entries are only added locally, never sent. Calls without a peer and the family group
     * are ignored. An outgoing call ending with NO_ANSWER also sets askReasonFor, which leads on
     * to sendCallReason.
     */
    fun logCall(peerId: String, outgoing: Boolean, answered: Boolean,
                why: CallManager.EndReason = CallManager.EndReason.NONE) {
        if (peerId.isEmpty()) return
        if (peerId == FAMILY_ID) return
        list(peerId).add(Message(
            who = if (outgoing) "out" else "in",
            kind = MsgKind.CALL,
            answered = answered))
        persistMessages()
        lastCallPeer = peerId
        if (outgoing && why == CallManager.EndReason.NO_ANSWER) {
            askReasonFor = peerId
        }
    }

    /**
     * An index outside the current list is ignored.
     */
    fun loadPhoto(contactId: String, index: Int) {
        val l = messages[contactId] ?: return
        if (index !in l.indices) return
        l[index] = l[index].copy(loaded = true)
        persistMessages()
    }

    fun sendText(contactId: String, text: String, quote: String = "", quoteWho: String = "") {
        deliver(contactId, Message(
            who = "out", kind = MsgKind.TEXT, text = text, quote = quote, quoteWho = quoteWho))
    }

    /**
     * After 1.5 s the connection is checked again, so the reply is dropped if it went offline
     * meanwhile.
     */
    private fun scheduleReply(contactId: String) {
        val replies = autoReply[contactId] ?: return
        viewModelScope.launch {
            delay(1500)
            if (!conn.online) return@launch
            list(contactId).add(Message(who = "in", kind = MsgKind.TEXT, text = replies.random()))
            persistMessages()
        }
    }

    /**
     * Unparsable or non-v2 input is rejected before anything changes. The old hub callbacks are
     * unhooked and the hub shut down before attachRelay starts it again. Contacts and messages are
     * wiped only when not already linked, so re-importing while linked keeps the history. A blank
     * self name becomes "я".
     */
    fun importInvite(link: String): Boolean {
        val inv = Invite.parse(link) ?: return false
        if (!inv.isV2) return false
        store.edit().putString("invite", inv.raw).apply()
        detachHub()
        RelayHub.shutdown()
        if (!onboarded) finishOnboarding(inv.selfName.ifBlank { "я" })
        if (!linked) {
            contacts.clear()
            messages.clear()
        }
        attachRelay(inv)
        persistContacts()
        persistMessages()
        RelayService.startIfLinked(getApplication())
        return true
    }

    /**
     * If Invite.PREFIX appears anywhere in the input, the text from that prefix on is imported
     * directly, for example a link pasted with words before it. Otherwise the input is resolved as
     * a code on IO. onResult gets exactly one call either way.
     */
    fun connectSmart(input: String, onResult: (Boolean) -> Unit) {
        val s = input.trim()
        val direct = if (s.contains(Invite.PREFIX))
            s.substring(s.indexOf(Invite.PREFIX)) else null
        if (direct != null) { onResult(importInvite(direct)); return }
        viewModelScope.launch {
            val link = withContext(Dispatchers.IO) { resolveCode(s) }
            if (link == null) { onResult(false); return@launch }
            onResult(importInvite(link))
        }
    }

    /**
     * Any exception yields null. The server base comes from the rodnya.relay system property, or
     * the built-in default if that is unset.
     */
    internal fun resolveCode(input: String): String? {
        return try {
            var code = input.trim()
            var base = System.getProperty("rodnya.relay") ?: "https://family-relay.example"
            // A URL input supplies both the server (protocol, host and optional port) and the
            // code, taken from its fragment. Plain text containing '#' keeps what follows the last
            // '#'.
            if (code.startsWith("http")) {
                val u = URL(code)
                base = u.protocol + "://" + u.host +
                    (if (u.port > 0) ":" + u.port else "")
                code = (u.ref ?: "").trim()
            } else if (code.contains("#")) {
                code = code.substringAfterLast('#').trim()
            }
            if (code.isEmpty()) return null
            // The lookup reports the code's type. A failed request or unparsable reply leaves type
            // null, which falls to the else branch.
            val type = httpJson(base + "/v1/code/" + URLEncoder.encode(code, "UTF-8"), null)
                ?.let { try { JSONObject(it).optString("type") } catch (e: Throwable) { null } }
            // "join" posts the code and nick to /v1/join, while "invite" fetches /v1/i/. Any other
            // type tries the invite fetch first and the join second, and null results are returned
            // when both fail.
            val body = when (type) {
                "join" -> httpJson(base + "/v1/join",
                    JSONObject().put("code", code)
                        .put("name", nick.ifBlank { "Родной" }).toString()) ?: return null
                "invite" -> httpJson(base + "/v1/i/" +
                    URLEncoder.encode(code, "UTF-8"), null) ?: return null
                else -> httpJson(base + "/v1/i/" +
                    URLEncoder.encode(code, "UTF-8"), null)
                    ?: httpJson(base + "/v1/join",
                        JSONObject().put("code", code)
                            .put("name", nick.ifBlank { "Родной" }).toString())
                    ?: return null
            }
            // The server's invite object is re-encoded as URL-safe, unpadded base64 behind
            // Invite.PREFIX, so the result can go to importInvite like a pasted link.
            val invite = JSONObject(body).optJSONObject("invite") ?: return null
            Invite.PREFIX + Base64.encodeToString(
                invite.toString().toByteArray(Charsets.UTF_8),
                Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        } catch (e: Exception) { null }
    }

    /**
     * Issues a GET when body is null and a JSON POST otherwise, with timeouts of 10 s to connect
     * and 15 s to read. Only status 200 returns text; other statuses and any exception give null.
     */
    private fun httpJson(url: String, body: String?): String? = try {
        val con = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000; readTimeout = 15000
            requestMethod = if (body == null) "GET" else "POST"
            if (body != null) {
                doOutput = true
                setRequestProperty("content-type", "application/json")
                outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
        }
        val text = if (con.responseCode == 200) con.inputStream.bufferedReader(Charsets.UTF_8).readText() else null
        con.disconnect()
        text
    } catch (e: Exception) { null }

    /**
     * Unlike reset, this keeps onboarding, nick, settings and unread counts. It removes only the
     * invite, wipes contacts and messages, and persists the empty lists.
     */
    fun forgetInvite() {
        detachHub()
        RelayHub.shutdown()
        RelayService.stop(getApplication())
        linked = false
        store.edit().remove("invite").apply()
        contacts.clear()
        messages.clear()
        conn = ConnState.OK
        persistContacts()
        persistMessages()
    }


    /**
     * Does nothing while unlinked; an unknown contact is called under the name "Родной".
     */
    fun startCall(contactId: String) {
        if (!linked) return
        // В группу не звоним — только один на один
        if (contactId == FAMILY_ID) return
        val peer = contactById(contactId)
        val peerName = peer?.name ?: "Родной"
        CallManager.startCall(contactId, peerName)
    }

    /**
     * linked is set first, and CallManager callbacks are registered so ended calls are logged into
     * the chat and TURN refreshes go to RelayHub.
     */
    private fun attachRelay(inv: Invite) {
        linked = true
        CallManager.myName = nick.ifEmpty { inv.selfName }
        CallManager.onCallEnded = { peer, outgoing, answered, why ->
            logCall(peer, outgoing, answered, why)
        }
        CallManager.onRefreshTurn = {
            RelayHub.refreshTurn()
        }
        // The family group contact and its empty message list are created if missing, so the group
        // chat is there before any member sync.
        if (contacts.none { it.id == FAMILY_ID }) {
            contacts.add(Contact(
                FAMILY_ID, "Семья",
                colorArgb = 0xFF0C6E56, kind = "family"))
        }
        list(FAMILY_ID)
        RelayHub.ensureStarted(getApplication())
        // conn starts from the hub's current state, and uiConn then repeats switchConn's
        // flush-on-reconnect rule.
        conn = RelayHub.state
        RelayHub.uiConn = { s ->
            val cameBack = !conn.online && s.online
            conn = s
            if (cameBack) flushQueues()
        }
        // Incoming messages are always appended. Unread counts and a toast apply only when the
        // chat is not open, and call messages never raise a toast.
        RelayHub.uiSink = { cid, msg ->
            list(cid).add(msg)
            if (cid != openedChat) {
                unread[cid] = (unread[cid] ?: 0) + 1
                persistUnread()
                if (msg.kind != MsgKind.CALL) {
                    val ctx = getApplication<Application>()
                    val who = contacts.find { it.id == cid }?.name ?: ctx.getString(R.string.relative)
                    toast = Toast(cid, who,
                        Payload.preview(ctx, msg),
                        System.currentTimeMillis())
                }
            }
            persistMessages()
        }
        RelayHub.uiMembers = { list -> syncFamily(list) }
        // Состав семьи тянем сразу
        RelayHub.refreshMembers()
        checkUpdate()
    }

    /**
     * New members become contacts with an id-derived colour and an empty chat, while existing ones
     * are only renamed. Presence is updated for each listed member.
     */
    private fun syncFamily(members: List<RelayTransport.Member>) {
        members.forEach { m ->
            presence[m.id] = m.lastSeen to m.tz
            val i = contacts.indexOfFirst { it.id == m.id }
            if (i < 0) {
                contacts.add(Contact(m.id, m.name, colorArgb = colorFor(m.id)))
                list(m.id) // пустая лента
            } else if (contacts[i].name != m.name) {
                contacts[i] = contacts[i].copy(name = m.name) // переименовали
            }
        }
        // Вышедшие из семьи контакты остаются
        persistContacts()
    }

    /**
     * Online means seen less than 40 whole seconds ago. For example, 39,900 ms ago gives 39, which
     * is online, and 40,500 ms ago gives 40, which is not.
     */
    fun isOnline(contactId: String): Boolean {
        val last = presence[contactId]?.first ?: return false
        if (last == 0L) return false
        return (System.currentTimeMillis() - last) / 1000 < 40
    }

    fun lastSeenText(contactId: String): String {
        val last = presence[contactId]?.first ?: return ""
        if (last == 0L) return ""
        val ctx = getApplication<Application>()
        // For example, 7,300 s is below 86,400, so hours = 7300 / 3600 = 2.
        val s = ((System.currentTimeMillis() - last) / 1000)
        return when {
            s < 40 -> ctx.getString(R.string.online_now)
            s < 3600 -> ctx.getString(R.string.seen_minutes, (s / 60).toInt())
            s < 86400 -> ctx.getString(R.string.seen_hours, (s / 3600).toInt())
            else -> ctx.getString(R.string.seen_days, (s / 86400).toInt())
        }
    }

    /**
     * Returns the peer's current HH:mm, or empty when no time zone is known.
     */
    fun localTimeText(contactId: String): String {
        val tz = presence[contactId]?.second ?: ""
        if (tz.isEmpty()) return ""
        return try {
            val zone = TimeZone.getTimeZone(tz)
            SimpleDateFormat("HH:mm", Locale.ROOT).apply { timeZone = zone }
                .format(Date())
        } catch (e: Throwable) { "" }
    }

    /**
     * Returns the peer's local time only outside 08:00–21:59. For example, 22:15 has hour 22, not
     * in 8..21, so it gives "22:15", while 21:59 gives "".
     */
    fun peerNight(contactId: String): String {
        val tz = presence[contactId]?.second ?: ""
        if (tz.isEmpty()) return ""
        return try {
            val zone = TimeZone.getTimeZone(tz)
            val h = Calendar.getInstance(zone).get(Calendar.HOUR_OF_DAY)
            if (h !in 8..21)
                SimpleDateFormat("HH:mm", Locale.ROOT).apply { timeZone = zone }
                    .format(Date())
            else ""
        } catch (e: Throwable) { "" }
    }

    /**
     * Applies a 31-multiplier string hash, and Int overflow can make it negative. ((h % 8) + 8) %
     * 8 maps it into 0..7; for example, h = -13 gives -5 + 8 = 3. The same id always gets the same
     * colour.
     */
    private fun colorFor(id: String): Long {
        val palette = listOf(
            0xFF8A5A3B, 0xFF3B6B8A, 0xFF6B4B8A, 0xFF4B5A3B,
            0xFF5A4B6B, 0xFF2E6E56, 0xFF7A4A4A, 0xFF3B7A6B)
        val h = id.fold(0) { a, c -> a * 31 + c.code }
        return palette[((h % palette.size) + palette.size) % palette.size]
    }

    /**
     * Family comes first, then contacts by their newest message, latest first; contacts without
     * messages sort as time 0, so they come last. The search matches case-insensitively on the
     * name or any message text, and everything is recomputed on each call.
     */
    fun visibleContacts(): List<Contact> =
        contacts.sortedWith(
            compareByDescending<Contact> { it.id == FAMILY_ID }
                .thenByDescending { messages[it.id]?.lastOrNull()?.timeMillis ?: 0L })
            .let { ordered ->
                val q = search.trim().lowercase()
                if (q.isEmpty()) ordered
                else ordered.filter { c ->
                    c.name.lowercase().contains(q) ||
                    (messages[c.id] ?: emptyList()).any { m ->
                        m.text.lowercase().contains(q)
                    }
                }
            }

    var search by mutableStateOf("")

    /**
     * Today gives HH:mm, and yesterday gives "вчера". Anything else gives day and short month in
     * the device locale.
     */
    fun listTime(epochMs: Long): String {
        if (epochMs == 0L) return ""
        val now = Calendar.getInstance()
        val msg = Calendar.getInstance().apply { timeInMillis = epochMs }
        return when {
            now.get(Calendar.YEAR) == msg.get(Calendar.YEAR) &&
            now.get(Calendar.DAY_OF_YEAR) == msg.get(Calendar.DAY_OF_YEAR) ->
                SimpleDateFormat("HH:mm", Locale.ROOT).format(Date(epochMs))
            // Calendar.add rolls across the year boundary, so a message from Dec 31 checked on Jan
            // 1 correctly matches yesterday.
            now.apply { add(Calendar.DAY_OF_YEAR, -1) }
                .let { it.get(Calendar.YEAR) == msg.get(Calendar.YEAR) &&
                       it.get(Calendar.DAY_OF_YEAR) == msg.get(Calendar.DAY_OF_YEAR) } ->
                "вчера"
            else ->
                SimpleDateFormat("d MMM", Locale.getDefault()).format(Date(epochMs))
        }
    }

    // Время в Москве и признак ночи (до 8:00 или с 22:00)
    fun mskClock(): Pair<String, Boolean> {
        val zone = TimeZone.getTimeZone("Europe/Moscow")
        val hour = Calendar.getInstance(zone).get(Calendar.HOUR_OF_DAY)
        // Locale.ROOT keeps the digits and pattern independent of the device locale.
        val text = SimpleDateFormat("HH:mm", Locale.ROOT).apply { timeZone = zone }
            .format(Date())
        return text to (hour !in 8..21)
    }

    /**
     * getOrPut stores a new empty list on first access, so a bare call creates a chat entry that
     * persistMessages will save.
     */
    private fun list(contactId: String): SnapshotStateList<Message> =
        messages.getOrPut(contactId) { mutableStateListOf() }

    fun contactById(id: String): Contact? = contacts.find { it.id == id }

    /**
     * Without stored contacts, seedIfDemo is called instead. Missing optional fields get defaults,
     * and on corrupt JSON any partly added contacts are cleared.
     */
    private fun loadContacts() {
        val raw = store.getString("contacts", null) ?: run { seedIfDemo(); return }
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                contacts.add(Contact(
                    id = o.getString("id"),
                    name = o.getString("name"),
                    nick = o.optString("nick"),
                    colorArgb = o.optLong("color", 0xFF0C6E56),
                    kind = o.optString("kind", "person"),
                    members = o.optString("members")))
            }
        } catch (e: Exception) {
            contacts.clear(); seedIfDemo()
        }
    }

    private fun persistContacts() {
        val arr = JSONArray()
        contacts.forEach {
            arr.put(JSONObject().put("id", it.id).put("name", it.name)
                .put("nick", it.nick).put("color", it.colorArgb)
                .put("kind", it.kind).put("members", it.members))
        }
        store.edit().putString("contacts", arr.toString()).apply()
    }

    /**
     * Corrupt top-level JSON loads nothing. A bad chat array or a bad message is skipped and
     * counted, and the rest is kept.
     */
    private fun loadMessages() {
        val raw = store.getString("messages", null) ?: return
        val obj = try { JSONObject(raw) } catch (e: Exception) { return }
        var skipped = 0
        for (key in obj.keys()) {
            val arr = try { obj.getJSONArray(key) } catch (e: Exception) { skipped++; continue }
            val l = mutableStateListOf<Message>()
            for (i in 0 until arr.length()) {
                try { l.add(Message.fromJson(arr.getJSONObject(i))) }
                catch (e: Exception) { skipped++ } // одна битая запись — не весь чат
            }
            messages[key] = l
        }
        if (skipped > 0) Log.w("Rodina/Store", "пропущено повреждённых записей: $skipped")
    }

    /**
     * The whole map is rewritten on each call, and apply writes it in the background.
     */
    internal fun persistMessages() {
        val obj = JSONObject()
        messages.forEach { (key, l) ->
            val arr = JSONArray()
            l.forEach { arr.put(it.toJson()) }
            obj.put(key, arr)
        }
        store.edit().putString("messages", obj.toString()).apply()
    }

    private fun seedIfDemo() {}

    fun toggleSaver() {
        saver = !saver; store.edit().putBoolean("saver", saver).apply()
    }

    /**
     * Returns to the first-run state: hub callbacks unhooked, the hub and service stopped, every
     * preference key removed, and the user, contact, message and unread state reset in memory.
     */
    fun reset() {
        detachHub()
        RelayHub.shutdown()
        RelayService.stop(getApplication())
        linked = false
        store.edit().clear().apply()
        onboarded = false; nick = ""; saver = false
        conn = ConnState.OK
        contacts.clear(); messages.clear(); unread.clear()
        seedIfDemo()
    }

    /**
     * RelayHub stops writing into this model once these three callbacks are null.
     */
    private fun detachHub() {
        RelayHub.uiSink = null
        RelayHub.uiConn = null
        RelayHub.uiMembers = null
    }

    override fun onCleared() { detachHub() }

    companion object {
        /**
         * Contact id of the group chat; starting a call and logCall both skip it.
         */
        const val FAMILY_ID = "family"
        const val MEDIA_KEEP_DAYS = 10
    }
}
