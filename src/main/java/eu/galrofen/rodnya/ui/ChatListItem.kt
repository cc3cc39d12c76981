package eu.galrofen.rodnya.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.Dp
import eu.galrofen.rodnya.data.Contact
import eu.galrofen.rodnya.data.RodnyaViewModel

/** body of a chat list row */
internal class ChatListItem(
    private val ordered: List<Contact>,
    private val vm: RodnyaViewModel,
    private val onOpen: (String) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        val c = ordered[index]
        val list = vm.messages[c.id]
        // Null when the contact has no message list or the list is empty.
        val last = list?.lastOrNull()
        val online = vm.isOnline(c.id)
        // The family chat shows no local time; every other contact shows theirs.
        val ct = if (c.id == "family") "" else vm.localTimeText(c.id)
        // A contact with no unread entry counts as zero.
        val u = vm.unread[c.id] ?: 0
        val ts = vm.listTime(last?.timeMillis ?: 0L)
        ChatRow(c, last, online, ct, u, ts, { onOpen(c.id) }, composer, 0, 0)
        HorizontalDivider(null, Dp(0F), 0L, composer, 0, 7)
    }
}
