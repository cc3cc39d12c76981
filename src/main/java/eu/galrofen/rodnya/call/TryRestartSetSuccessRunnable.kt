package eu.galrofen.rodnya.call

import org.webrtc.PeerConnection

/** ICE-рестарт после записи: новый offer уже записан и отправлен при создании, здесь делать нечего */
class TryRestartSetSuccessRunnable(private val conn: PeerConnection) :
    Runnable {
    override fun run() {
        // A set brings no description; TryRestartCreateSuccessRunnable sets and sends the offer.
    }
}
