package eu.galrofen.rodnya.call

import android.util.Log
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/**
 * OfferObserver.onSetSuccess runs this on the main thread. Throws are logged and shown as a stage,
 * never rethrown.
 */
class OfferSetSuccessRunnable(
    private val conn: PeerConnection,
) : Runnable {
    override fun run() {
        try {
            val sdp = SessionDescription(SessionDescription.Type.OFFER, "")
            val fixed = SessionDescription(sdp.type, CallManager.tuneOpus(sdp.description))
            conn.setLocalDescription(LocalDescObserver("запись запроса"), fixed)
            CallManager.send(
                CallSignal(
                    type = CallSignal.Type.OFFER,
                    callId = CallManager.callId,
                    sdp = fixed.description,
                    name = CallManager.myName,
                )
            )
            // This stage appears only after send returns. A throw from send shows a failure stage
            // instead.
            CallManager.stage("2. запрос звонка отправлен")
        } catch (t: Throwable) {
            Log.e("Rodina/Call", "сбой в звонке: $t")
            runCatching { CallManager.stage("СБОЙ: ${t.message ?: t.javaClass.simpleName}") }
        }
    }
}
