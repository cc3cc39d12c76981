package eu.galrofen.rodnya.call

import android.util.Log
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/** ICE-рестарт после записи: пустой offer через tuneOpus записать локально и отправить */
class TryRestartSetSuccessRunnable(private val conn: PeerConnection) :
    Runnable {
    override fun run() {
        try {
            // The offer is built from an empty description passed through tuneOpus, not from a
            // created SDP.
            val empty = SessionDescription(SessionDescription.Type.OFFER, "")
            val off = SessionDescription(empty.type, CallManager.tuneOpus(empty.description))
            conn.setLocalDescription(RestartLocalSdpObserver("запись нового запроса"), off)
            CallManager.send(
                CallSignal(
                    CallSignal.Type.OFFER, CallManager.callId, off.description,
                    name = CallManager.myName
                )
            )
            // Cleared only once the offer has been sent; an exception before this leaves it
            // unchanged.
            CallManager.restarting = false
        } catch (e: Throwable) {
            Log.e("Rodina/Call", "сбой в звонке: $e")
            try {
                CallManager.stage("СБОЙ: " + (e.message ?: e::class.java.simpleName))
            } catch (e2: Throwable) {
            }
        }
    }
}
