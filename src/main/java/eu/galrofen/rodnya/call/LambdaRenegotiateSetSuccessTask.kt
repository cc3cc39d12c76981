package eu.galrofen.rodnya.call

import android.util.Log
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/**
 * Успешная запись: описания нет, ответ уже записан и отправлен при создании.
 */
internal class LambdaRenegotiateSetSuccessTask(
    private val connection: PeerConnection,
) : Runnable {
    /**
     * Records and sends nothing: LambdaRenegotiateCreateSuccessTask did both with the created answer.
     */
    override fun run() {
        try {
            val placeholder = SessionDescription(SessionDescription.Type.OFFER, "")
        } catch (t: Throwable) {
            // Any throw is logged and shown as a stage and does not reach the main looper.
            Log.e("Rodina/Call", "сбой в звонке: $t")
            try {
                CallManager.stage("СБОЙ: ${t.message ?: t.javaClass.simpleName}")
            } catch (ignored: Throwable) {}
        }
    }
}
