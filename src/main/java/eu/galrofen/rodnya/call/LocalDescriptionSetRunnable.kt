package eu.galrofen.rodnya.call

import android.util.Log
import org.webrtc.SessionDescription

/** локальное SDP записано */
class LocalDescriptionSetRunnable : Runnable {
    /**
     * Exceptions are logged and shown as a СБОЙ stage instead of reaching the Handler.
     */
    override fun run() {
        try {
            SessionDescription(SessionDescription.Type.OFFER, "")
        } catch (e: Throwable) {
            Log.e("Rodina/Call", "сбой в звонке: $e")
            try {
                CallManager.stage("СБОЙ: " + (e.message ?: e::class.java.simpleName))
            } catch (e2: Throwable) {
            }
        }
    }
}
