/*
 * Starts an outgoing call from the IDLE or ENDED state. It resets CallManager and sets a fresh
 * call id, the peer and the OUTGOING ui. It then starts ringback and the no-answer timeout, opens
 * the audio session, builds a PeerConnection with audio and asks it for an offer. OfferObserver
 * carries the flow on once the offer is created.
 */
package eu.galrofen.rodnya.call

import android.util.Log

class StartCallRunnable(
    private val toId: String,
    private val toName: String,
) : Runnable {
    override fun run() {
        try {
            // In any other state the request is ignored without notice.
            if (CallManager.ui.state != CallManager.State.IDLE && CallManager.ui.state != CallManager.State.ENDED) return
            CallManager.reset(); CallManager.kickTurnRefresh()
            CallManager.outgoing = true
            CallManager.callId = CallManager.randomId()
            CallManager.peerId = toId
            CallManager.peerName = toName
            CallManager.ui = CallManager.Ui(CallManager.State.OUTGOING, toId, toName)
            CallManager.pushUi()
            CallManager.stage("1. звоню")
            CallManager.startRingback()
            CallManager.armRingTimeout(CallManager.EndReason.NO_ANSWER)
            // A missing microphone grant only calls onNeedMic if one is set; the call goes on
            // either way.
            if (!CallManager.micGranted()) CallManager.onNeedMic?.invoke()
            CallManager.startAudioSession()
            val pc = CallManager.createPeerConnection()
            // Without a PeerConnection the call is failed and no offer is made.
            if (pc == null) { CallManager.fail("не удалось поднять звонок"); return }
            // Audio is attached before createOffer, so the offer can describe the audio track.
            CallManager.attachAudio(pc)
            pc.createOffer(
                OfferObserver("создание запроса", pc),
                CallManager.mediaConstraints(),
            )
        } catch (t: Throwable) {
            Log.e("Rodina/Call", "сбой в звонке: $t")
            runCatching { CallManager.stage("СБОЙ: ${t.message ?: t.javaClass.simpleName}") }
        }
    }
}
