package eu.galrofen.rodnya.call

import android.util.Log

import eu.galrofen.rodnya.call.CallManager.createPeerConnection
import eu.galrofen.rodnya.call.CallManager.fail
import eu.galrofen.rodnya.call.CallManager.kickTurnRefresh
import eu.galrofen.rodnya.call.CallManager.micGranted
import eu.galrofen.rodnya.call.CallManager.onNeedMic
import eu.galrofen.rodnya.call.CallManager.pc
import eu.galrofen.rodnya.call.CallManager.pendingOffer
import eu.galrofen.rodnya.call.CallManager.pushUi
import eu.galrofen.rodnya.call.CallManager.stage
import eu.galrofen.rodnya.call.CallManager.startAudioSession
import eu.galrofen.rodnya.call.CallManager.ui

class AcceptTask : Runnable {
    override fun run() {
        try {
            // The offer is taken once. A second run while the first answer is under way is ignored.
            val offer = pendingOffer
            if (offer == null) {
                // Запроса звонка нет и ответа не идёт — сообщаем об ошибке.
                if (pc == null && !ui.answering) fail("запрос звонка потерян")
                return
            }
            // An existing connection or an answer already in progress means the tap is ignored.
            if (pc == null && !ui.answering) {
                pendingOffer = null
                // `answering` is set and pushed before the slow setup, so the screen reacts at
                // once.
                ui = ui.copy(answering = true)
                pushUi()
                stage("2. нажали Ответить")
                kickTurnRefresh()
                // Нет разрешения на микрофон — просим его сразу, ещё до соединения.
                if (!micGranted()) onNeedMic?.invoke()
                startAudioSession()
                val p = createPeerConnection()
                if (p == null) { fail("не удалось поднять звонок"); return }
                // The flow continues in `AcceptSdpObserver.onSetSuccess` or `onSetFailure`.
                p.setRemoteDescription(AcceptSdpObserver("приём запроса", p), offer)
            }
        } catch (e: Throwable) {
            Log.e("Rodina/Call", "сбой в звонке: $e")
            try { stage("СБОЙ: ${e.message ?: e.javaClass.simpleName}") } catch (_: Throwable) {}
        }
    }
}
