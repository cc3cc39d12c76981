package eu.galrofen.rodnya.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.res.stringResource
import eu.galrofen.rodnya.R
import eu.galrofen.rodnya.data.Contact
import eu.galrofen.rodnya.data.Message
import eu.galrofen.rodnya.data.MsgKind
import eu.galrofen.rodnya.data.RodnyaViewModel

/** body of a chat message row */
internal class ChatMessageItem(
    private val list: SnapshotStateList<Message>,
    private val vm: RodnyaViewModel,
    private val contactId: String,
    private val contact: Contact,
    private val replyTo: MutableState<Pair<String, String>?>,
    private val fullPhoto: MutableState<String?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        val msg = list[index]
        val prev = if (index > 0) list[index - 1] else null
        // A day divider goes above the first row and above any message whose day differs from the
        // message directly before it.
        if (prev == null || !sameDay(prev.timeMillis, msg.timeMillis))
            DayDivider(msg.timeMillis, composer, 0)
        // "You:" label without surrounding spaces and the trailing colon
        val youPrefix = stringResource(R.string.you_prefix, composer, 0).trim().trimEnd(':')
        val photoWord = stringResource(R.string.preview_photo, composer, 0)
        val voiceWord = stringResource(R.string.preview_voice, composer, 0)
        // Photo and voice messages quote a fixed label instead of their text, and an empty snippet
        // leaves the reply target unchanged.
        val onReply: () -> Unit = {
            val snippet = when (msg.kind) {
                MsgKind.PHOTO -> photoWord
                MsgKind.VOICE -> voiceWord
                else -> msg.text
            }
            if (snippet.isNotEmpty()) {
                // Outgoing messages are attributed to the trimmed "You" label, all others to the
                // contact's name.
                val who = if (msg.who == "out") youPrefix else contact.name
                replyTo.value = Pair(snippet, who)
            }
        }
        val onFull: () -> Unit = { fullPhoto.value = msg.imageB64 }
        // The photo is requested by row index, so the index must match this contact's message
        // list.
        Bubble(msg, vm.saver, { vm.loadPhoto(contactId, index) }, onReply, onFull, composer, 0, 0)
    }
}
