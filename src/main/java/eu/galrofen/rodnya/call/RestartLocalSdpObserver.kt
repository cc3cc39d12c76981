/*
 * Watches the local SDP that is set during a restart and hands each outcome to the main thread as
 * a runnable. Failures go to runnables that call CallManager.fail with the label what, while both
 * success runnables do nothing.
 */
package eu.galrofen.rodnya.call

import android.os.Looper
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** наблюдатель записи локального SDP при перезапуске */
class RestartLocalSdpObserver(private val what: String) :
    SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {
        // A null description stops here, and no runnable is queued.
        val s = sdp ?: return
        onMain(LocalDescriptionCreatedRunnable(s))
    }

    override fun onSetSuccess() {
        onMain(LocalDescriptionSetRunnable())
    }

    override fun onCreateFailure(msg: String) {
        onMain(LocalCreateFailedRunnable(what, msg))
    }

    override fun onSetFailure(msg: String) {
        onMain(LocalSetFailedRunnable(what, msg))
    }

    /** сразу, если уже в главном потоке, иначе через главный Handler */
    private fun onMain(r: Runnable) {
        // On the main looper the runnable runs before this callback returns; from any other thread
        // it is queued on CallManager.main.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run()
            return
        }
        CallManager.main.post(r)
    }
}
