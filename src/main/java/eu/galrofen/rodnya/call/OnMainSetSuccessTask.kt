/*
 * Calls onOk after a successful set, which itself brings no description.
 */
package eu.galrofen.rodnya.call

import android.util.Log
import org.webrtc.SessionDescription

class OnMainSetSuccessTask(private val onOk: (SessionDescription) -> Unit) : Runnable {
    override fun run() {
        try {
            // The callback takes a SessionDescription, so it gets a new empty OFFER built here,
            // not the description that was set.
            onOk(SessionDescription(SessionDescription.Type.OFFER, ""))
        } catch (t: Throwable) {
            Log.e("Rodina/Call", "сбой в звонке: $t")
            try {
                CallManager.stage("СБОЙ: ${t.message ?: t.javaClass.simpleName}")
            } catch (ignored: Throwable) {}
        }
    }
}
