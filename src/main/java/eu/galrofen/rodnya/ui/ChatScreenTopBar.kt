/*
 * Chat top bar that assembles the title, the back button and the call action. nightAt is passed
 * only to the actions, whose call press may set it.
 */
package eu.galrofen.rodnya.ui

import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import eu.galrofen.rodnya.data.Contact
import eu.galrofen.rodnya.data.RodnyaViewModel

@Composable
internal fun ChatScreenTopBar(
    contact: Contact,
    contactId: String,
    clock: String,
    vm: RodnyaViewModel,
    onBack: () -> Unit,
    nightAt: MutableState<String>,
) {
    TopAppBar(
        title = { ChatScreenTitle(contact, contactId, clock, vm) },
        navigationIcon = { ChatScreenNavigationIcon(onBack) },
        actions = { ChatScreenActions(vm, contactId, nightAt) },
    )
}
