/*
 * Dismiss button for the night warning. Emptying nightAt drops the night time that
 * ChatScreenActions stored, and no call is started.
 */
package eu.galrofen.rodnya.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import eu.galrofen.rodnya.R

@Composable
internal fun ChatScreenDismissButton(nightAt: MutableState<String>) {
    val onClick = remember { { nightAt.value = "" } }
    TextButton(onClick = onClick) { Text(stringResource(R.string.ok)) }
}
