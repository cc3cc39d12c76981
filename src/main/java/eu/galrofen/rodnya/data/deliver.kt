package eu.galrofen.rodnya.data

import androidx.compose.runtime.snapshots.SnapshotStateList

suspend fun RodnyaViewModel.deliver(list: SnapshotStateList<Message>, contactId: String, m: Message) {
        val okSent = deliverOk(contactId, m)
        // On failure the message stays pending and nothing is persisted.
        if (okSent) {
            // Clear the pending flag once the relay accepted the message
            val idx = list.indexOfFirst { it.id == m.id }
            // The message may be gone from the list by now; persistence still runs.
            if (idx >= 0) list[idx] = list[idx].copy(pending = false)
            persistMessages()
        }
    }
