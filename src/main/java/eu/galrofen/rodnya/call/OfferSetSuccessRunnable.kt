package eu.galrofen.rodnya.call

import android.util.Log
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/**
 * OfferObserver.onSetSuccess runs this on the main thread. A set brings no description: the offer
 * is set and sent by OfferCreateSuccessRunnable, so nothing is set or sent here. Throws are logged
 * and shown as a stage, never rethrown.
 */
class OfferSetSuccessRunnable(
    private val conn: PeerConnection,
) : Runnable {
    override fun run() {
        try {
            SessionDescription(SessionDescription.Type.OFFER, "")
        } catch (t: Throwable) {
            Log.e("Rodina/Call", "сбой в звонке: $t")
            runCatching { CallManager.stage("СБОЙ: ${t.message ?: t.javaClass.simpleName}") }
        }
    }
}
