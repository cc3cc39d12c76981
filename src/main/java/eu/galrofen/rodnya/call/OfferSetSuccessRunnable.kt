package eu.galrofen.rodnya.call

import org.webrtc.PeerConnection

/**
 * OfferObserver.onSetSuccess runs this on the main thread. A set brings no description: the offer
 * is set and sent by OfferCreateSuccessRunnable, so nothing is set or sent here.
 */
class OfferSetSuccessRunnable(
    private val conn: PeerConnection,
) : Runnable {
    override fun run() {}
}
