package eu.galrofen.rodnya.data

import androidx.annotation.StringRes
import eu.galrofen.rodnya.R

/**
 * Состояние канала с отображаемой меткой (строка локализуется на месте показа).
 * Онлайн — OK и RELAY. Остальное — оффлайн со своей причиной.
 */
enum class ConnState(@StringRes val labelRes: Int) {
    OK(R.string.conn_ok),                  // всё в порядке
    RELAY(R.string.conn_relay),            // через ретранслятор — в сети
    SEARCH(R.string.conn_search),          // ищем устройство
    WHITELIST(R.string.conn_whitelist),    // путь закрыт белым списком
    OFFLINE(R.string.conn_offline),        // оффлайн
    REVOKED(R.string.conn_revoked);        // ключ отозван

    val online: Boolean get() = this == OK || this == RELAY
}
