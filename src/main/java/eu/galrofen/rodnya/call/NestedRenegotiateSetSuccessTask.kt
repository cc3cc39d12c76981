package eu.galrofen.rodnya.call

import android.util.Log
import org.webrtc.SessionDescription

/**
 * A successful write of the new answer triggers no further signalling or state change.
 */
internal class NestedRenegotiateSetSuccessTask : Runnable {
    override fun run() {
        try {
            val placeholder = SessionDescription(SessionDescription.Type.OFFER, "")
        } catch (t: Throwable) {
            Log.e("Rodina/Call", "сбой в звонке: $t")
            try {
                CallManager.stage("СБОЙ: ${t.message ?: t.javaClass.simpleName}")
            } catch (ignored: Throwable) {}
        }
    }
}
