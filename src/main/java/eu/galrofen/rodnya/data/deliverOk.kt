/*
 * Encodes the message and sends it to the contact via RelayHub on the IO dispatcher, returning the
 * send's boolean result.
 */
package eu.galrofen.rodnya.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deliverOk(contactId: String, m: Message): Boolean =
        withContext(Dispatchers.IO) {
            RelayHub.send(contactId, Payload.encode(m))
        }
