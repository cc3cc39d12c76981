/*
 * Sends the message to the peer via RelayHub on the IO dispatcher with the "msg" argument,
 * ignoring the send result.
 */
package eu.galrofen.rodnya.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun RodnyaViewModel.sendCallReason(peerId: String, m: Message) {
        withContext(Dispatchers.IO) { RelayHub.send(peerId, Payload.encode(m), "msg") }
    }
