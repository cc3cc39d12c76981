/*
 * Moves the SdpObserver callbacks of createOffer onto the main thread. The observer carries the
 * PeerConnection so that the create-success step can set and send the offer. Each callback builds
 * its Runnable, and runOnMain runs it directly on the main looper or posts it to CallManager.main.
 */
package eu.galrofen.rodnya.call

import android.os.Looper
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class OfferObserver(
    private val what: String,
    private val conn: PeerConnection,
) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {
        // A null offer is ignored: no runnable runs and no failure is reported.
        if (sdp == null) return
        runOnMain(OfferCreateSuccessRunnable(sdp, conn))
    }
    override fun onSetSuccess() = runOnMain(OfferSetSuccessRunnable(conn))
    override fun onCreateFailure(msg: String?) = runOnMain(OfferCreateFailureRunnable(what, msg))
    override fun onSetFailure(msg: String?) = runOnMain(OfferSetFailureRunnable(what, msg))
}

// Runs at once when already on the main thread, otherwise posts to it.
private fun runOnMain(runnable: Runnable) {
    if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else CallManager.main.post(runnable)
}
