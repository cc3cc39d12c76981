package eu.galrofen.rodnya.data

/** Заглушка транспорта: состояние задаётся вручную, отправка удаётся, пока канал онлайн. */
class FakeTransport : Transport {
    override var state: ConnState = ConnState.OK
        set(s) {
            field = s
            listeners.forEach { it(s) }
        }
    private val listeners = mutableListOf<(ConnState) -> Unit>()

    // Заглушка: «доставлено» — если считаем канал живым.
    override fun send(contactId: String, payload: ByteArray): Boolean = state.online

    override fun observe(listener: (ConnState) -> Unit) { listeners += listener }
}
