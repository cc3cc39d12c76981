/*
 * Turns each WebRTC result for the restart offer into a runnable for the main thread. A created
 * offer goes with the connection to TryRestartCreateSuccessRunnable, and failures go to runnables
 * calling CallManager.fail.
 */
package eu.galrofen.rodnya.call

import android.os.Looper
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** наблюдатель SDP для ICE-рестарта; обработка идёт в главном потоке */
class TryRestartSdpObserver(private val what: String, private val conn: PeerConnection) :
    SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {
        // With a null description nothing is set or sent, and restarting is left unchanged.
        val s = sdp ?: return
        onMain(TryRestartCreateSuccessRunnable(s, conn))
    }

    override fun onSetSuccess() {
        onMain(TryRestartSetSuccessRunnable(conn))
    }

    override fun onCreateFailure(msg: String) {
        onMain(TryRestartCreateFailureRunnable(what, msg))
    }

    override fun onSetFailure(msg: String) {
        onMain(TryRestartSetFailureRunnable(what, msg))
    }

    /** сразу, если уже в главном потоке, иначе через главный Handler */
    private fun onMain(r: Runnable) {
        // Running inline on the main looper keeps the order of results; from any other thread the
        // runnable is queued on CallManager.main.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run()
            return
        }
        CallManager.main.post(r)
    }
}
