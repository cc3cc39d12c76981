/*
 * Confirm button for the night warning. It empties nightAt, which ChatScreenActions filled with
 * the peer's night time instead of calling, and then starts the call anyway.
 */
package eu.galrofen.rodnya.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import eu.galrofen.rodnya.R
import eu.galrofen.rodnya.data.RodnyaViewModel

@Composable
internal fun ChatScreenCallButton(contactId: String, vm: RodnyaViewModel, nightAt: MutableState<String>) {
    val onClick = remember(contactId, vm) { {
        // A deliberate press overrides the warning.
        nightAt.value = ""
        // This call skips the peerNight check that raised the warning.
        vm.startCall(contactId)
    } }
    TextButton(onClick = onClick) { Text(stringResource(R.string.night_call_yes)) }
}
