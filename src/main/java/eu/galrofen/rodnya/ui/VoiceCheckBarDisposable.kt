/*
 * When its Compose effect is disposed, stops Voice only if Voice is playing this id.
 */
package eu.galrofen.rodnya.ui

import androidx.compose.runtime.DisposableEffectResult
import eu.galrofen.rodnya.data.Voice

class VoiceCheckBarDisposable(private val id: String) : DisposableEffectResult {
    override fun dispose() {
        if (Voice.playingId == id) Voice.stop()
    }
}
