/*
 * Sends the caption's current text through onSend when tapped, even if it is blank. The button
 * stays disabled while the photo draft's data is empty.
 */
package eu.galrofen.rodnya.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import eu.galrofen.rodnya.data.RodnyaViewModel

@Composable
internal fun PhotoDraftSendButton(draft: RodnyaViewModel.PhotoDraft, caption: MutableState<String>, onSend: (String) -> Unit) {
    IconButton(
        onClick = { onSend(caption.value) },
        enabled = draft.data.isNotEmpty(),
    ) { IC_SEND() }
}
