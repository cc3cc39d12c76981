/*
 * A general SdpObserver that runs every callback on the main thread through onMain, which catches,
 * logs and shows any throw. A created description is passed to onOk unchanged. A successful set
 * also calls onOk, but with an empty OFFER description, since a set reports none. Both kinds of
 * failure go to CallManager.fail with the step name.
 */
package eu.galrofen.rodnya.call

import android.os.Looper
import android.util.Log
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class SdpObserverOnMain(
    private val onOk: (SessionDescription) -> Unit,
    private val what: String,
) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {
        if (sdp == null) return
        onMain { onOk(sdp) }
    }
    /**
     * onOk sees this placeholder as an OFFER with empty text, so it must accept that value after a
     * set.
     */
    override fun onSetSuccess() = onMain { onOk(SessionDescription(SessionDescription.Type.OFFER, "")) }
    override fun onCreateFailure(msg: String?) = onMain { CallManager.fail("$what — $msg") }
    override fun onSetFailure(msg: String?) = onMain { CallManager.fail("$what — $msg") }
}

// Runs the block on the main thread; a failure is logged and shown as a stage.
private fun onMain(block: () -> Unit) {
    val runnable = Runnable {
        try {
            block()
        } catch (t: Throwable) {
            Log.e("Rodina/Call", "сбой в звонке: $t")
            runCatching { CallManager.stage("СБОЙ: ${t.message ?: t.javaClass.simpleName}") }
        }
    }
    if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else CallManager.main.post(runnable)
}
