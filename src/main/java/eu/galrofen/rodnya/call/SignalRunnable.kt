/*
 * Dispatches one incoming call signal by type and updates the shared CallManager state. Each type
 * checks the call id and sender against the current call before acting, and the outer runCatching
 * turns any exception into a log entry and a failure stage.
 */
package eu.galrofen.rodnya.call

import android.util.Log
import eu.galrofen.rodnya.data.RelayHub
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

class SignalRunnable(private val signal: CallSignal, private val from: String) : Runnable {
            override fun run() {
                runCatching<Unit> {
                when (signal.type) {
                    CallSignal.Type.OFFER -> {
                        // An offer for the current call from the same peer, while a connection
                        // exists and the call is active or ringing, counts as renegotiation, not a
                        // new call.
                        if (signal.callId == CallManager.callId && from == CallManager.peerId && CallManager.pc != null &&
                            (CallManager.ui.state == CallManager.State.ACTIVE || CallManager.ui.state == CallManager.State.INCOMING)) {
                            CallManager.renegotiate(signal.sdp); return@runCatching
                        }
                        if (CallManager.ui.state != CallManager.State.IDLE && CallManager.ui.state != CallManager.State.ENDED) {
                            // Any other state except idle or ended answers BUSY with the offer's
                            // call id and leaves the current call untouched.
                            CallManager.sendTo(from, CallSignal(CallSignal.Type.BUSY, signal.callId)); return@runCatching
                        }
                        // Clears the previous call before storing the new id and peer.
                        CallManager.reset(); CallManager.outgoing = false
                        CallManager.callId = signal.callId; CallManager.peerId = from
                        // Uses the relay's name unless it is blank or the default; otherwise uses
                        // the signal's name. If the signal's name is empty, falls back to Родной.
                        CallManager.peerName = RelayHub.nameOf(from).takeIf { it.isNotBlank() && it != "Родной" } ?: signal.name.ifEmpty { "Родной" }
                        // The offer is kept to be answered later; nothing is sent to the peer yet.
                        CallManager.pendingOffer = SessionDescription(SessionDescription.Type.OFFER, signal.sdp)
                        CallManager.ui = CallManager.Ui(CallManager.State.INCOMING, from, CallManager.peerName); CallManager.pushUi()
                        CallManager.stage("1. входящий запрос получен")
                        CallManager.onIncoming?.invoke()
                        // Starts the ring timer, which ends the call as NO_ANSWER.
                        CallManager.armRingTimeout(CallManager.EndReason.NO_ANSWER)
                    }
                    // The non-empty check stops signals from matching while no call id is set.
                    CallSignal.Type.ANSWER -> if (signal.callId == CallManager.callId && CallManager.callId.isNotEmpty() && from == CallManager.peerId) {
                        val p = CallManager.pc ?: return@runCatching
                        CallManager.stage("3. получен ответ")
                        p.setRemoteDescription(RemoteAnswerObserver("приём ответа", p),
                            SessionDescription(SessionDescription.Type.ANSWER, signal.sdp))
                    }
                    CallSignal.Type.ICE -> if (signal.callId == CallManager.callId && CallManager.callId.isNotEmpty() && from == CallManager.peerId) {
                        val c = IceCandidate(signal.mid, signal.idx, signal.cand)
                        val p = CallManager.pc
                        // Candidates are added directly only after the remote description is
                        // ready; until then they wait in pendingIce for drainIce.
                        if (p != null && CallManager.remoteReady) runCatching { p.addIceCandidate(c) }.onFailure { Log.w("Rodina/Call", "ice: $it") }
                        else CallManager.pendingIce.add(c)
                    }
                    CallSignal.Type.HANGUP, CallSignal.Type.BUSY -> if (signal.callId == CallManager.callId && CallManager.callId.isNotEmpty() && from == CallManager.peerId) {
                        CallManager.stage(if (signal.type == CallSignal.Type.BUSY) "занято" else "собеседник положил трубку")
                        // BUSY ends as BUSY. A hangup ends as TALKED if the call was talked,
                        // otherwise as DECLINED.
                        CallManager.finishWith(if (signal.type == CallSignal.Type.BUSY) CallManager.EndReason.BUSY
                                               else if (CallManager.talked) CallManager.EndReason.TALKED else CallManager.EndReason.DECLINED, false)
                    }
                }
                }.onFailure { Log.e("Rodina/Call", "сбой в звонке: $it"); runCatching { CallManager.stage("СБОЙ: ${it.message ?: it.javaClass.simpleName}") } }
            }
}
