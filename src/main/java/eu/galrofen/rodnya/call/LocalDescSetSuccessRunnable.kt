package eu.galrofen.rodnya.call

import android.util.Log
import org.webrtc.SessionDescription

/**
 * Set success changes no stage and no CallManager state.
 */
class LocalDescSetSuccessRunnable : Runnable {
    override fun run() {
        try { SessionDescription(SessionDescription.Type.OFFER, "")
        } catch (t: Throwable) {
            Log.e("Rodina/Call", "сбой в звонке: $t")
            runCatching { CallManager.stage("СБОЙ: ${t.message ?: t.javaClass.simpleName}") }
        }
    }
}
