/*
 * Resends a message via RelayHub on the IO dispatcher, encoding the withAudio result rather than
 * the message itself.
 */
package eu.galrofen.rodnya.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun RodnyaViewModel.resend(contactId: String, m: Message): Boolean =
        withContext(Dispatchers.IO) { RelayHub.send(contactId, Payload.encode(withAudio(m))) }
