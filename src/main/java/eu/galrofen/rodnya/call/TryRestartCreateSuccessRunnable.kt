/*
 * Takes the offer that the connection created, runs its SDP text through CallManager.tuneOpus, and
 * sets the tuned offer as the local description. It then sends that offer with callId and myName,
 * and finally clears CallManager.restarting.
 */
package eu.galrofen.rodnya.call

import android.util.Log
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/** ICE-рестарт: записать новый локальный offer и отправить */
class TryRestartCreateSuccessRunnable(private val sdp: SessionDescription, private val conn: PeerConnection) :
    Runnable {
    override fun run() {
        try {
            val off = SessionDescription(sdp.type, CallManager.tuneOpus(sdp.description))
            conn.setLocalDescription(RestartLocalSdpObserver("запись нового запроса"), off)
            // Sending does not wait for the set result. A set failure reaches CallManager.fail
            // separately through RestartLocalSdpObserver.
            CallManager.send(
                CallSignal(
                    CallSignal.Type.OFFER, CallManager.callId, off.description,
                    name = CallManager.myName
                )
            )
            // This is reached only if every step above completed without throwing; otherwise
            // restarting stays true.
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
