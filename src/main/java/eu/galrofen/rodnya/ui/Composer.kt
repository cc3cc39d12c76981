/*
 * Draws the message input bar and sends every user action back through callbacks, keeping no state
 * of its own. The caller owns the draft text, the recording flag and the voice draft, and redraws
 * the bar when they change. Which bar appears follows a fixed order: an active recording hides any
 * pending voice draft, and the text row shows only when neither exists.
 */
package eu.galrofen.rodnya.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import eu.galrofen.rodnya.R
import eu.galrofen.rodnya.data.RodnyaViewModel

@Composable
internal fun Composer(
    recording: Boolean,
    recordedSec: Int,
    voiceDraft: RodnyaViewModel.VoiceDraft?,
    draft: String,
    onDraft: (String) -> Unit,
    onSend: () -> Unit,
    onPhoto: () -> Unit,
    onVoice: () -> Unit,
    onStopVoice: () -> Unit,
    onCancelVoice: () -> Unit,
    onSendVoice: () -> Unit,
    onDropVoice: () -> Unit,
) {
    Surface(Modifier.fillMaxWidth(), tonalElevation = 0.dp) {
        when {
            recording -> RecordingBar(recordedSec, onStopVoice, onCancelVoice)
            // verify the voice before sending, then send or drop
            voiceDraft != null -> VoiceCheckBar(voiceDraft, onSendVoice, onDropVoice)
            else -> Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(
                    onClick = onPhoto,
                    modifier = Modifier.size(48.dp),
                ) { IC_ATTACH() }
                // The keyboard Send action ignores a blank draft instead of starting voice as the
                // round button does, so pressing Send on an empty field does nothing.
                OutlinedTextField(
                    value = draft, onValueChange = onDraft,
                    modifier = Modifier.weight(1f),
                    placeholder = { Text(stringResource(R.string.message_hint)) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { if (draft.isNotBlank()) onSend() }),
                    singleLine = true,
                    shape = RoundedCornerShape(Radius.pill),
                )
                Spacer(Modifier.width(8.dp))
                // One button does two jobs: a draft that is empty or only whitespace, such as "
                // ", starts voice recording, and any other draft is sent. SendOrMicIcon receives
                // the same draft.
                FilledIconButton(
                    onClick = {
                        if (draft.isBlank()) onVoice() else onSend()
                    },
                    modifier = Modifier.size(52.dp),
                ) {
                    SendOrMicIcon(draft)
                }
            }
        }
    }
}
