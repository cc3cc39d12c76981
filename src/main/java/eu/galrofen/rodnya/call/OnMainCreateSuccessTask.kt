/*
 * Hands a created description to the onOk callback on whichever thread runs the task.
 */
package eu.galrofen.rodnya.call

import android.util.Log
import org.webrtc.SessionDescription

class OnMainCreateSuccessTask(
    private val onOk: (SessionDescription) -> Unit,
    private val sdp: SessionDescription,
) : Runnable {
    override fun run() {
        try {
            onOk(sdp)
        } catch (t: Throwable) {
            // Exceptions from onOk are only logged and staged; CallManager.fail is not called
            // here.
            Log.e("Rodina/Call", "сбой в звонке: $t")
            try {
                CallManager.stage("СБОЙ: ${t.message ?: t.javaClass.simpleName}")
            } catch (ignored: Throwable) {}
        }
    }
}
