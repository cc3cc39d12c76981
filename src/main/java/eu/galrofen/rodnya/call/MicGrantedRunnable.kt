/*
 * Attaches a microphone track to a call already in progress once permission arrives. It reads and
 * updates shared CallManager state and stores the new track there, so a second run finds the track
 * and does nothing.
 */
package eu.galrofen.rodnya.call

import android.util.Log
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack

// Заполняем пустой микрофон, когда разрешение получено во время разговора.
class MicGrantedRunnable : Runnable {
            override fun run() {
                runCatching<Unit> {
                    val p = CallManager.pc
                    // Skips when there is no connection, the mic is already on, or a track already
                    // exists.
                    if (p == null || CallManager.ui.micOn || CallManager.audioTrack != null) return@runCatching
                    val f = CallManager.factory ?: return@runCatching
                    runCatching {
                        val src = f.createAudioSource(MediaConstraints()); val t = f.createAudioTrack("audio0", src)
                        t.setEnabled(!CallManager.ui.muted)
                        val sender = p.transceivers.firstOrNull { it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO }?.sender
                        // Reuses the first audio transceiver's sender without giving it ownership
                        // of the track; a new track under stream0 is added only when no such
                        // sender exists.
                        if (sender != null) sender.setTrack(t, false) else p.addTrack(t, listOf("stream0"))
                        CallManager.audioSource = src; CallManager.audioTrack = t
                        CallManager.ui = CallManager.ui.copy(micOn = true); CallManager.pushUi()
                        CallManager.stage("микрофон подключён на ходу")
                    }.onFailure { Log.w("Rodina/Call", "onMicGranted: $it") }
                }.onFailure { Log.e("Rodina/Call", "сбой в звонке: $it"); runCatching { CallManager.stage("СБОЙ: ${it.message ?: it.javaClass.simpleName}") } }
            }
}
