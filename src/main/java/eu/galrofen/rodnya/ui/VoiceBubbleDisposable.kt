/*
 * When its Compose effect is disposed, stops Voice playback only if the currently playing id is
 * this message's id.
 */
package eu.galrofen.rodnya.ui

import androidx.compose.runtime.DisposableEffectResult
import eu.galrofen.rodnya.data.Message
import eu.galrofen.rodnya.data.Voice

class VoiceBubbleDisposable(private val m: Message) : DisposableEffectResult {
    override fun dispose() {
        if (Voice.playingId == m.id) Voice.stop()
    }
}
