/*
 * Inverts the speaker flag held in CallManager.ui and applies it to audioManager if there is one.
 * It then stores an updated copy of ui and pushes it, and any error is logged and reported as a
 * stage.
 */
package eu.galrofen.rodnya.call

import android.util.Log

/** переключение динамика в главном потоке */
class ToggleSpeakerRunnable : Runnable {
    override fun run() {
        try {
            val ns = !CallManager.ui.speaker
            CallManager.audioManager?.isSpeakerphoneOn = ns
            CallManager.ui = CallManager.ui.copy(speaker = ns); CallManager.pushUi()
        } catch (e: Throwable) {
            Log.e("Rodina/Call", "сбой в звонке: $e")
            try {
                CallManager.stage("СБОЙ: " + (e.message ?: e::class.java.simpleName))
            } catch (e2: Throwable) {
            }
        }
    }
}
