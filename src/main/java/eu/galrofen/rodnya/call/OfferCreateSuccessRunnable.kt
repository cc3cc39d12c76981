/*
 * On the main thread, takes the offer WebRTC created and rewrites its SDP through
 * CallManager.tuneOpus. It then sets the result as the local description and sends it as an OFFER
 * signal with the call id and own name. Any throw is logged and shown as a failure stage.
 */
package eu.galrofen.rodnya.call

import android.util.Log
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

class OfferCreateSuccessRunnable(
    private val sdp: SessionDescription,
    private val conn: PeerConnection,
) : Runnable {
    override fun run() {
        try {
            // The tuned text is both set locally and sent, so the local and sent SDP match.
            val fixed = SessionDescription(sdp.type, CallManager.tuneOpus(sdp.description))
            // The result of the set arrives later through LocalDescObserver; the send below does
            // not wait for it.
            conn.setLocalDescription(LocalDescObserver("запись запроса"), fixed)
            CallManager.send(
                CallSignal(
                    type = CallSignal.Type.OFFER,
                    callId = CallManager.callId,
                    sdp = fixed.description,
                    name = CallManager.myName,
                )
            )
            // The stage is reported only after send returns without throwing.
            CallManager.stage("2. запрос звонка отправлен")
        } catch (t: Throwable) {
            Log.e("Rodina/Call", "сбой в звонке: $t")
            runCatching { CallManager.stage("СБОЙ: ${t.message ?: t.javaClass.simpleName}") }
        }
    }
}
