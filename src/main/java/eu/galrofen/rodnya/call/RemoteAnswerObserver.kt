/*
 * Receives the WebRTC results of applying the peer's answer and turns each one into a runnable
 * that runs on the main thread.
 */
package eu.galrofen.rodnya.call

import android.os.Looper
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class RemoteAnswerObserver(private val what: String, private val pc: PeerConnection) : SdpObserver {
        /**
         * Runs at once when already on the main looper, otherwise posts to CallManager.main.
         */
        private fun onMain(runnable: Runnable) { if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else CallManager.main.post(runnable) }
        override fun onCreateSuccess(sdp: SessionDescription?) {
            // A null description is dropped and triggers nothing.
            sdp ?: return
            onMain(RemoteAnswerCreateSuccessRunnable(sdp, pc))
        }
        override fun onSetSuccess() {
            onMain(RemoteAnswerSetSuccessRunnable(pc))
        }
        override fun onCreateFailure(msg: String) { onMain(RemoteAnswerCreateFailureRunnable(what, msg)) }
        override fun onSetFailure(msg: String) { onMain(RemoteAnswerSetFailureRunnable(what, msg)) }
}
