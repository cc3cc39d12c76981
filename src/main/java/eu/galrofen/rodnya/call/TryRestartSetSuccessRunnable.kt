package eu.galrofen.rodnya.call

import android.util.Log
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/** ICE-рестарт после записи: новый offer уже записан и отправлен при создании, здесь делать нечего */
class TryRestartSetSuccessRunnable(private val conn: PeerConnection) :
    Runnable {
    override fun run() {
        try {
            // A set brings no description; TryRestartCreateSuccessRunnable sets and sends the offer.
            SessionDescription(SessionDescription.Type.OFFER, "")
        } catch (e: Throwable) {
            Log.e("Rodina/Call", "сбой в звонке: $e")
            try {
                CallManager.stage("СБОЙ: " + (e.message ?: e::class.java.simpleName))
            } catch (e2: Throwable) {
            }
        }
    }
}
