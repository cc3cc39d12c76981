/*
 * Runs a single one-to-one call as a shared singleton. The public entry points post work to the
 * main looper, which mutates call fields and the Compose-observed `ui`. `createPeerConnection`
 * builds the WebRTC connection from the invite's TURN and refreshed TURN credentials, and events
 * from it are routed back to main only while it is still the current `pc`. Signals are encoded on
 * the caller's thread and sent in order on one background thread. Ending goes through
 * `finishWith`, then `release`, then a delayed `reset`, and `init` and `setSignalSender` must
 * precede calls, or the factory, permission check and signals have nothing to use.
 */
package eu.galrofen.rodnya.call

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import eu.galrofen.rodnya.data.Invite
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Звонок один на один: состояние, сигналы через связь, соединение WebRTC и звук.
 * Всё состояние меняется только в главном потоке.
 */
object CallManager {
    enum class State { IDLE, OUTGOING, INCOMING, ACTIVE, ENDED }

    /** Чем кончился звонок — это показывает экран звонка. */
    enum class EndReason { NONE, NO_ANSWER, BUSY, TALKED, DECLINED, CANCELLED, LOST, FAILED }

    /**
     * Immutable snapshot of the call screen; every change replaces it through `copy`, so Compose
     * sees a new value.
     */
    data class Ui(
        val state: State = State.IDLE,
        val peerId: String = "",
        val peerName: String = "",
        val answering: Boolean = false,
        val micOn: Boolean = false,
        val muted: Boolean = false,
        val speaker: Boolean = false,
        val start: Long = 0L,
        val reconnecting: Boolean = false,
        val why: EndReason = EndReason.NONE,
        val ended: Long = 0L,
        val stage: String = "",
    )

    /**
     * Assigning this recomposes Compose readers but does not notify the service callbacks;
     * `pushUi` does that.
     */
    var ui by mutableStateOf(Ui())
    fun state(): State = ui.state

    val main = Handler(Looper.getMainLooper())

    var callId = ""
    var peerId = ""
    var peerName = ""
    var outgoing = false
    /**
     * Candidates are queued here until `remoteReady` is true; `drainIce` adds them to the
     * connection and empties the queue.
     */
    var pendingOffer: SessionDescription? = null
    val pendingIce = ArrayList<IceCandidate>()
    var remoteReady = false
    var talked = false
    /**
     * `tryRestart` counts attempts here and sets `restarting` so a second restart is not started
     * while one is in flight; `reset` clears both.
     */
    var restarts = 0
    var restarting = false
    /**
     * Nonzero means the connection was lost; `finish` then reports LOST and `giveUp` acts only
     * while it stays nonzero.
     */
    var disconnectedAt = 0L
    var pc: PeerConnection? = null
    /**
     * Created once on first use and kept across calls; `release` disposes the connection and audio
     * source but not the factory.
     */
    var factory: PeerConnectionFactory? = null
    var audioSource: AudioSource? = null
    var audioTrack: AudioTrack? = null
    var audioManager: AudioManager? = null
    var myName = ""

    var onNeedMic: (() -> Unit)? = null
    var onCallActive: ((Boolean) -> Unit)? = null
    var onIncoming: (() -> Unit)? = null
    var onUiService: ((Ui) -> Unit)? = null
    var onCallActiveService: ((Boolean) -> Unit)? = null
    var onCallEnded: ((peer: String, outgoing: Boolean, answered: Boolean, why: EndReason) -> Unit)? = null
    var onRefreshTurn: (() -> Unit)? = null

    private var appCtx: Context? = null
    private var invite: Invite? = null
    /**
     * While this is null, `sendTo` returns at once and the signal is dropped without a log.
     */
    private var signalSender: ((String, ByteArray) -> Unit)? = null
    // сигналы уходят по порядку в своём потоке: отправка — сетевой вызов
    private val signalThread = java.util.concurrent.Executors.newSingleThreadExecutor()
    /**
     * Volatile because `setTurn` may run on the daemon thread started by `kickTurnRefresh`, while
     * `createPeerConnection` reads these on main.
     */
    @Volatile private var turn: Triple<String, String, List<String>>? = null
    /**
     * Zero means credentials were never set, so `turnStale` is true.
     */
    @Volatile private var turnAt = 0L
    private var ringback: ToneGenerator? = null
    private var ringReason = EndReason.NO_ANSWER

    fun init(context: Context, invite: Invite) {
        appCtx = context.applicationContext
        this.invite = invite
        audioManager = context.getSystemService(AudioManager::class.java)
    }

    fun setSignalSender(sender: (String, ByteArray) -> Unit) { signalSender = sender }

    /**
     * Incoming signals are always handled later on the main thread, in the order they were posted.
     */
    fun onSignal(from: String, signal: CallSignal) { main.post(SignalRunnable(signal, from)) }

    fun setTurn(user: String, pass: String, urls: List<String>) {
        turn = Triple(user, pass, urls); turnAt = System.currentTimeMillis()
    }

    /** TURN-доступ старше 6 часов (или его ещё нет) — пора обновить. */
    fun turnStale(): Boolean = System.currentTimeMillis() - turnAt > 6 * 3600_000L

    fun kickTurnRefresh() {
        if (turnStale()) onRefreshTurn?.let { kotlin.concurrent.thread(isDaemon = true) { it() } }
    }

    fun startCall(toId: String, toName: String) { main.post(StartCallRunnable(toId, toName)) }
    fun accept() { main.post(AcceptTask()) }
    /**
     * Does nothing unless the call is still ringing in.
     */
    fun decline() { main.post { if (ui.state == State.INCOMING) finishWith(EndReason.DECLINED, true) } }
    fun hangUp() { main.post { finish(true) } }
    fun toggleMute() { main.post(ToggleMuteRunnable()) }
    fun toggleSpeaker() { main.post(ToggleSpeakerRunnable()) }
    fun onMicGranted() { main.post(MicGrantedRunnable()) }

    /**
     * Every state except IDLE and ENDED counts as an active call for both callbacks.
     */
    fun pushUi() {
        val u = ui
        val active = u.state != State.IDLE && u.state != State.ENDED
        onCallActive?.invoke(active)
        onCallActiveService?.invoke(active)
        onUiService?.invoke(u)
    }

    /** Этап звонка: в журнал и в строку этапов на экране звонка. */
    fun stage(text: String) {
        Log.i("Rodina/Call", text)
        ui = ui.copy(stage = text)
    }

    fun fail(why: String) {
        Log.e("Rodina/Call", "звонок не удался: $why")
        stage("СБОЙ: $why")
        finishWith(EndReason.FAILED, true)
    }

    /**
     * Priority order: a lost connection beats having talked, e.g. `disconnectedAt` set and
     * `talked` true gives LOST; an unanswered outgoing call is CANCELLED, otherwise DECLINED.
     */
    fun finish(notifyPeer: Boolean) = finishWith(
        when { disconnectedAt != 0L -> EndReason.LOST; talked -> EndReason.TALKED
               outgoing -> EndReason.CANCELLED; else -> EndReason.DECLINED }, notifyPeer)

    /**
     * The guard makes repeated endings no-ops. HANGUP is sent before `release`, and `peerId` is
     * still set until `reset`, so it reaches the right peer.
     */
    fun finishWith(why: EndReason, notifyPeer: Boolean) {
        if (ui.state == State.IDLE || ui.state == State.ENDED) return
        if (notifyPeer) send(CallSignal(CallSignal.Type.HANGUP, callId))
        release()
        onCallEnded?.invoke(peerId, outgoing, talked, why)
        ui = ui.copy(state = State.ENDED, why = why, ended = System.currentTimeMillis(), reconnecting = false)
        pushUi()
        // итог висит на экране пару секунд, потом экран звонка уходит
        main.postDelayed(clearEnded, 2500L)
    }

    /**
     * Skips the reset if a new call has left the ENDED state by the time it fires.
     */
    private val clearEnded = Runnable { if (ui.state == State.ENDED) reset() }

    /**
     * Returns every call field to its start and the screen to IDLE; `release` is safe to repeat
     * here because it nulls what it disposes.
     */
    fun reset() {
        release()
        main.removeCallbacks(clearEnded)
        callId = ""; peerId = ""; peerName = ""; outgoing = false
        pendingOffer = null; pendingIce.clear(); remoteReady = false; talked = false
        restarts = 0; restarting = false; disconnectedAt = 0L
        ui = Ui()
        pushUi()
    }

    // соединение, микрофон, гудки и таймеры звонка
    private fun release() {
        main.removeCallbacks(ringTimeout); main.removeCallbacks(giveUp); main.removeCallbacks(ConnectionRecoveryCheck)
        stopRingback()
        // `pc` is nulled before disposal, so the observer's identity check drops any events the
        // disposed connection still delivers.
        val p = pc; pc = null
        runCatching { p?.dispose() }
        runCatching { audioSource?.dispose() }
        audioSource = null; audioTrack = null
        audioManager?.let { it.mode = AudioManager.MODE_NORMAL; it.isSpeakerphoneOn = false }
    }

    fun send(signal: CallSignal) = sendTo(peerId, signal)

    fun sendTo(peer: String, signal: CallSignal) {
        val sender = signalSender ?: return
        // Encoding happens on the caller's thread and only the network send runs on the executor;
        // a send failure is logged and not retried.
        val bytes = signal.encode()
        signalThread.execute { runCatching { sender(peer, bytes) }.onFailure { Log.w("Rodina/Call", "сигнал не ушёл: $it") } }
    }

    /**
     * A UUID without dashes is 32 hex characters; the first 16 are kept.
     */
    fun randomId(): String = java.util.UUID.randomUUID().toString().replace("-", "").take(16)

    fun createPeerConnection(): PeerConnection? = runCatching {
        val f = factory ?: run {
            // Initialization needs `appCtx`, so `init` must run first; a throw here makes the
            // whole function return null.
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(appCtx)
                .createInitializationOptions())
            PeerConnectionFactory.builder().createPeerConnectionFactory().also { factory = it }
        }
        val servers = ArrayList<PeerConnection.IceServer>()
        invite?.let { inv ->
            val urls = inv.turnUrls.ifEmpty { listOfNotNull(inv.turnUrl.ifEmpty { null }) }
            if (urls.isNotEmpty()) servers.add(PeerConnection.IceServer.builder(urls)
                .setUsername(inv.turnUser).setPassword(inv.turnPass).createIceServer())
        }
        // The refreshed credentials are added as a second server, so both can be present at once.
        turn?.let { (u, p, urls) ->
            servers.add(PeerConnection.IceServer.builder(urls).setUsername(u).setPassword(p).createIceServer())
        }
        // Stays null until `createPeerConnection` returns, so events raised during creation fail
        // the check in `post` and are dropped.
        var conn: PeerConnection? = null
        // события закрытого или прежнего соединения не трогают звонок
        val observer = object : PeerConnection.Observer {
            private fun post(r: Runnable) { main.post { if (conn != null && pc === conn) r.run() } }
            override fun onIceCandidate(candidate: IceCandidate) = post(IceCandidateTask(candidate))
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) = post(IceConnectionStateTask(state))
            override fun onConnectionChange(state: PeerConnection.PeerConnectionState) = post(ConnectionStateTask(state))
            override fun onTrack(transceiver: RtpTransceiver) = post(TrackTask())
        }
        conn = f.createPeerConnection(PeerConnection.RTCConfiguration(servers), observer)
        pc = conn
        conn
    }.onFailure { Log.e("Rodina/Call", "соединение не создано: $it") }.getOrNull()

    /**
     * False when `init` has not supplied a context.
     */
    fun micGranted(): Boolean = appCtx?.let {
        ContextCompat.checkSelfPermission(it, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    } ?: false

    /** Микрофон в соединение; false — разрешения нет, звонок идёт без него. */
    fun attachAudio(p: PeerConnection): Boolean {
        val f = factory
        if (!micGranted() || f == null) return false
        val src = f.createAudioSource(MediaConstraints()); val t = f.createAudioTrack("audio0", src)
        // The new track starts muted if the user muted before the microphone was attached.
        t.setEnabled(!ui.muted)
        p.addTrack(t, listOf("stream0"))
        audioSource = src; audioTrack = t
        ui = ui.copy(micOn = true); pushUi()
        return true
    }

    fun drainIce(p: PeerConnection) {
        // A candidate that fails to add is skipped silently, and the queue is cleared regardless.
        for (c in pendingIce) runCatching { p.addIceCandidate(c) }
        pendingIce.clear()
    }

    fun mediaConstraints() = MediaConstraints().apply {
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
    }

    /** Opus под голос: ограничиваем битрейт и включаем DTX в строке fmtp кодека. */
    fun tuneOpus(sdp: String): String {
        // Finds the Opus payload type, e.g. "a=rtpmap:111 opus/48000" gives 111; without an Opus
        // line the text is returned unchanged.
        val pt = Regex("a=rtpmap:(\\d+) opus/48000").find(sdp)?.groupValues?.get(1) ?: return sdp
        // Any existing bitrate setting leaves the description untouched, so tuning twice adds
        // nothing.
        if (sdp.contains("maxaveragebitrate")) return sdp
        // Every fmtp line for that type is extended, e.g. "a=fmtp:111 minptime=10" becomes
        // "a=fmtp:111 minptime=10;maxaveragebitrate=32000;usedtx=1".
        return sdp.replace(Regex("(a=fmtp:$pt [^\r\n]*)"), "$1;maxaveragebitrate=32000;usedtx=1")
    }

    /**
     * Renegotiation answers use this observer, which tunes, records and sends the answer as
     * ANSWER.
     */
    fun sdpObs(what: String, p: PeerConnection): SdpObserver = NewAnswerObserver(what, p)

    fun startAudioSession() {
        audioManager?.let { it.mode = AudioManager.MODE_IN_COMMUNICATION; it.isSpeakerphoneOn = ui.speaker }
    }

    fun startRingback() {
        stopRingback()
        // If the tone generator cannot be created, `ringback` stays null and the call proceeds
        // silently.
        ringback = runCatching {
            ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80).apply { startTone(ToneGenerator.TONE_SUP_RINGTONE) }
        }.getOrNull()
    }

    fun stopRingback() {
        ringback?.let { runCatching { it.stopTone(); it.release() } }
        ringback = null
    }

    /**
     * Fires only while still ringing; an answered or ended call ignores it.
     */
    private val ringTimeout = Runnable {
        if (ui.state == State.OUTGOING || ui.state == State.INCOMING) {
            stage("никто не ответил")
            finishWith(ringReason, true)
        }
    }

    /** Никто не ответил за 45 с — звонок кончается с этой причиной. */
    fun armRingTimeout(why: EndReason) {
        ringReason = why
        // Removing first keeps a single pending timeout, so re-arming restarts the 45 s count.
        main.removeCallbacks(ringTimeout)
        main.postDelayed(ringTimeout, 45_000L)
    }

    private val giveUp = Runnable {
        // Hangs up only if the connection is still marked lost and still exists when the 30 s run
        // out.
        if (disconnectedAt != 0L && pc != null) { stage("связь не вернулась"); finish(true) }
    }

    /** Связь пропала: если за 30 с не вернётся — кладём трубку. */
    fun armGiveUp() {
        main.removeCallbacks(giveUp)
        main.postDelayed(giveUp, 30_000L)
    }

    /** Перезапуск связи новым запросом (ICE restart); начинает его только звонящий. */
    fun tryRestart(why: String) {
        val p = pc ?: return
        // Only the caller restarts, and never while a restart is already running.
        if (!outgoing || restarting) return
        restarting = true; restarts++
        stage("переподключаюсь: $why")
        ui = ui.copy(reconnecting = true); pushUi()
        p.createOffer(TryRestartSdpObserver("новый запрос", p), mediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
        })
    }

    /** Новый запрос собеседника в том же звонке: принимаем его и отвечаем. */
    fun renegotiate(sdp: String) {
        val p = pc ?: return
        stage("новый запрос связи")
        // On success the pending candidates are drained and a new answer is created; a null error
        // text becomes an empty string in the failure message.
        p.setRemoteDescription(object : SdpObserver {
            override fun onCreateSuccess(d: SessionDescription?) { d?.let { main.post(RenegotiateAnswerRunnable(it, p)) } }
            override fun onSetSuccess() { main.post(RenegotiateNoDescriptionRunnable(p)) }
            override fun onCreateFailure(msg: String?) { main.post(RenegotiateCreateFailureRunnable("новый запрос", msg ?: "")) }
            override fun onSetFailure(msg: String?) { main.post(RenegotiateSetFailureRunnable("новый запрос", msg ?: "")) }
        }, SessionDescription(SessionDescription.Type.OFFER, sdp))
    }
}
