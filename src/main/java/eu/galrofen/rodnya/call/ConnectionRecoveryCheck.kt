package eu.galrofen.rodnya.call

import eu.galrofen.rodnya.call.CallManager.disconnectedAt
import eu.galrofen.rodnya.call.CallManager.pc
import eu.galrofen.rodnya.call.CallManager.tryRestart

import org.webrtc.PeerConnection

/**
 * Спустя 2.5 с после `DISCONNECTED` смотрим — вернулась ли связь сама
 * (в `CONNECTED`, тогда [disconnectedAt] уже сброшен в 0 обработчиком
 * [ConnectionStateTask]). Если ещё нет — пробуем перезапуск.
 */
internal object ConnectionRecoveryCheck : Runnable {
    override fun run() {
        // Zero means CONNECTED arrived during the delay and cleared the mark.
        if (disconnectedAt == 0L) return
        // A null `pc` gives null, which is not CONNECTED, so a restart is still tried.
        val still = pc?.connectionState()
        if (still != PeerConnection.PeerConnectionState.CONNECTED) {
            tryRestart("связь не вернулась")
        }
    }
}
