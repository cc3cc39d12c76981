/*
 * Flips the mute flag in CallManager.ui, enables or disables the audio track to match, and pushes
 * the new ui. If there is no audio track, only the flag and the ui change.
 */
package eu.galrofen.rodnya.call

import android.util.Log

class ToggleMuteRunnable : Runnable {
    override fun run() {
        try {
            val nextMuted = !CallManager.ui.muted
            CallManager.audioTrack?.setEnabled(!nextMuted)
            CallManager.ui = CallManager.ui.copy(muted = nextMuted)
            CallManager.pushUi()
        } catch (t: Throwable) {
            Log.e("Rodina/Call", "сбой в звонке: $t")
            runCatching { CallManager.stage("СБОЙ: ${t.message ?: t.javaClass.simpleName}") }
        }
    }
}
