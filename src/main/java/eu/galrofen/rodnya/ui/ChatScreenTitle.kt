/*
 * Builds the two-line chat title: the contact's name, then a context line. In the family room that
 * line is always the current clock. For a peer it joins the last-seen text and the peer's local
 * time, and falls back to the clock when both are empty.
 */
package eu.galrofen.rodnya.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import eu.galrofen.rodnya.R
import eu.galrofen.rodnya.data.Contact
import eu.galrofen.rodnya.data.RodnyaViewModel

/**
 * Title block: the peer's name in bold and a line of context below it.
 */
@Composable
internal fun ChatScreenTitle(
    contact: Contact,
    contactId: String,
    clock: String,
    model: RodnyaViewModel,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(contact.name, fontWeight = FontWeight.Bold, fontSize = Type.l)
        val text = if (contactId == RodnyaViewModel.FAMILY_ID) {
            stringResource(R.string.now_time, clock)
        } else {
            val lastSeen = model.lastSeenText(contactId)
            val local = model.localTimeText(contactId)
            // A non-empty peerNight result switches to the night variant of the local-time string.
            // ChatScreenActions applies the same test before it calls.
            val night = model.peerNight(contactId).isNotEmpty()
            // The peer's local hour, marked when it falls in their night window.
            val localLine = if (local.isEmpty()) "" else stringResource(
                if (night) R.string.his_time_night else R.string.his_time,
                local,
            )
            val parts = listOf(
                lastSeen,
                localLine,
            ).filter { it.isNotEmpty() }
            // Example: an empty lastSeen and a local time of "23:10" inside the night window leave
            // only the night-marked time, with no separator. When both parts are present, a middle
            // dot joins them.
            val line = parts.joinToString(" · ")
            if (line.isEmpty()) stringResource(R.string.now_time, clock) else line
        }
        Text(
            text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = Type.xs,
        )
    }
}
