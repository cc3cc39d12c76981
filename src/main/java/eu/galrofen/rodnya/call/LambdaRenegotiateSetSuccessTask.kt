package eu.galrofen.rodnya.call

import android.util.Log
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/**
 * То же, что и при создании описания, но вместо полученного описания берётся
 * пустой OFFER.
 */
internal class LambdaRenegotiateSetSuccessTask(
    private val connection: PeerConnection,
) : Runnable {
    /**
     * Builds its own description instead of taking one from the connection, then records and sends
     * it the same way as the create-success path.
     */
    override fun run() {
        try {
            val placeholder = SessionDescription(SessionDescription.Type.OFFER, "")
            val sdp = SessionDescription(placeholder.type, CallManager.tuneOpus(placeholder.description))
            connection.setLocalDescription(NestedRenegotiateObserver("запись нового ответа"), sdp)
            CallManager.send(CallSignal(CallSignal.Type.ANSWER, CallManager.callId, sdp.description))
        } catch (t: Throwable) {
            // Any throw, including one from tuneOpus, is logged and shown as a stage and does not
            // reach the main looper.
            Log.e("Rodina/Call", "сбой в звонке: $t")
            try {
                CallManager.stage("СБОЙ: ${t.message ?: t.javaClass.simpleName}")
            } catch (ignored: Throwable) {}
        }
    }
}
