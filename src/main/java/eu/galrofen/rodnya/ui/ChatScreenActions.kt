package eu.galrofen.rodnya.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import eu.galrofen.rodnya.R
import eu.galrofen.rodnya.data.RodnyaViewModel

/**
 * The only action this screen offers: call.
 *
 * Hidden in the family room and while not linked. When the peer is in
 * their night window, the press raises the night warning instead of
 * calling.
 */
@Composable
internal fun RowScope.ChatScreenActions(
    vm: RodnyaViewModel,
    contactId: String,
    nightAt: MutableState<String>,
) {
    if (vm.linked && contactId != RodnyaViewModel.FAMILY_ID) {
        // Keyed on model and contact, so a new contactId gets a fresh callback instead of calling
        // the previous peer.
        val onCallPartner = remember(vm, contactId) { {
            val at = vm.peerNight(contactId)
            // The night check runs at press time, so it reflects the window when tapped, not when
            // composed.
            if (at.isEmpty()) vm.startCall(contactId) else nightAt.value = at
        } }
        IconButton(onClick = onCallPartner) {
            Icon(
                Icons.Filled.Call,
                contentDescription = stringResource(R.string.call),
                tint = Accent,
            )
        }
    }
}
