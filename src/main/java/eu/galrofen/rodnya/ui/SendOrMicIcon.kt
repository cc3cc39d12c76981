/*
 * Picks the composer's trailing icon from the draft text c and gives it a content description that
 * matches the icon shown.
 */
package eu.galrofen.rodnya.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import eu.galrofen.rodnya.R

/** Microphone icon while the draft is blank, send icon otherwise. */
@Composable
internal fun SendOrMicIcon(c: String) {
        // isBlank treats whitespace-only drafts as empty, so a draft of two spaces still shows the
        // microphone.
        val empty = c.isBlank()
        Icon(
            if (empty) Icons.Filled.Mic else Icons.AutoMirrored.Filled.Send,
            stringResource(if (empty) R.string.preview_voice else R.string.send),
        )
}
