/*
 * Renders one chat message, with a day divider whenever its date differs from the previous
 * message's, then a Bubble whose callbacks write the reply target or the full-screen photo into
 * state the caller owns.
 */
package eu.galrofen.rodnya.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.res.stringResource
import eu.galrofen.rodnya.R
import eu.galrofen.rodnya.data.Contact
import eu.galrofen.rodnya.data.Message
import eu.galrofen.rodnya.data.MsgKind
import eu.galrofen.rodnya.data.RodnyaViewModel

/** body of a chat message row */
@Composable
internal fun ChatMessageItem(
    list: SnapshotStateList<Message>,
    vm: RodnyaViewModel,
    contactId: String,
    contact: Contact,
    replyTo: MutableState<Pair<String, String>?>,
    fullPhoto: MutableState<String?>,
    index: Int,
) {
        val msg = list[index]
        val prev = if (index > 0) list[index - 1] else null
        // The first message always gets a divider, and a later one gets it only when sameDay
        // reports a different day from the message before it.
        if (prev == null || !sameDay(prev.timeMillis, msg.timeMillis))
            DayDivider(msg.timeMillis)
        // "You:" label without surrounding spaces and the trailing colon
        val youPrefix = stringResource(R.string.you_prefix).trim().trimEnd(':')
        val photoWord = stringResource(R.string.preview_photo)
        val voiceWord = stringResource(R.string.preview_voice)
        val onReply: () -> Unit = {
            val snippet = when (msg.kind) {
                MsgKind.PHOTO -> photoWord
                MsgKind.VOICE -> voiceWord
                else -> msg.text
            }
            if (snippet.isNotEmpty()) {
                // Outgoing messages are credited to the trimmed you label, and all others to the
                // contact's name.
                val who = if (msg.who == "out") youPrefix else contact.name
                replyTo.value = Pair(snippet, who)
            }
        }
        val onFull: () -> Unit = { fullPhoto.value = msg.imageB64 }
        Bubble(msg, vm.saver, { vm.loadPhoto(contactId, index) }, onReply, onFull)
}
