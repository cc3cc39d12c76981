/*
 * When its effect leaves composition, this closes the chat, cancels recording and stops Voice, in
 * that order.
 */
package eu.galrofen.rodnya.ui

import androidx.compose.runtime.DisposableEffectResult
import eu.galrofen.rodnya.data.RodnyaViewModel
import eu.galrofen.rodnya.data.Voice

/** onDispose */
internal class ChatDisposeEffect(private val vm: RodnyaViewModel) : DisposableEffectResult {
    override fun dispose() {
        vm.closeChat()
        vm.cancelRecording()
        Voice.stop()
    }
}
