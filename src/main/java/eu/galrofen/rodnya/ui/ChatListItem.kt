/*
 * Builds one chat-list row for the contact at index, passing its last message, online state, local
 * time, unread count and list timestamp to ChatRow, then draws a divider below it.
 */
package eu.galrofen.rodnya.ui

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import eu.galrofen.rodnya.data.Contact
import eu.galrofen.rodnya.data.RodnyaViewModel

/** body of a chat list row */
@Composable
internal fun ChatListItem(
    ordered: List<Contact>,
    vm: RodnyaViewModel,
    onOpen: (String) -> Unit,
    index: Int,
) {
        val c = ordered[index]
        val list = vm.messages[c.id]
        val last = list?.lastOrNull()
        val online = vm.isOnline(c.id)
        // The family chat gets no local-time text.
        val ct = if (c.id == RodnyaViewModel.FAMILY_ID) "" else vm.localTimeText(c.id)
        val u = vm.unread[c.id] ?: 0
        // A contact with no messages passes 0L to listTime.
        val ts = vm.listTime(last?.timeMillis ?: 0L)
        ChatRow(c, last, online, ct, u, ts, { onOpen(c.id) })
        HorizontalDivider()
}
