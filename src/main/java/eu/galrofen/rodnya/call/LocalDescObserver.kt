/*
 * Moves WebRTC's SdpObserver callbacks for a local description onto the main thread. Each callback
 * wraps its data in a matching Runnable, and runOnMain either runs it at once or posts it to
 * CallManager.main. Create and set failures both end in CallManager.fail, labelled with the step
 * name.
 */
package eu.galrofen.rodnya.call

import android.os.Looper
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class LocalDescObserver(
    private val what: String,
) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {
        // A null description is dropped: no runnable runs and no failure is reported.
        if (sdp == null) return
        runOnMain(LocalDescCreateSuccessRunnable(sdp))
    }
    override fun onSetSuccess() = runOnMain(LocalDescSetSuccessRunnable())
    override fun onCreateFailure(msg: String?) = runOnMain(LocalDescCreateFailureRunnable(what, msg))
    override fun onSetFailure(msg: String?) = runOnMain(LocalDescSetFailureRunnable(what, msg))
}

// Runs at once when already on the main thread, otherwise posts to it.
private fun runOnMain(runnable: Runnable) {
    if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else CallManager.main.post(runnable)
}
