/*
 * Sends byte payloads to a contact and reports connection state to listeners.
 */
package eu.galrofen.rodnya.data

/** Транспорт между двумя узлами. */
interface Transport {
    val state: ConnState
    fun observe(listener: (ConnState) -> Unit)
    fun send(contactId: String, payload: ByteArray): Boolean
}
