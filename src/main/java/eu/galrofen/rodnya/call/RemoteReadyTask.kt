/*
 * Runs once the remote offer has been set on p. It flags remoteReady, applies the ICE candidates
 * buffered so far, attaches the microphone if it can, and requests the answer with
 * mediaConstraints, handing the result to AnswerObserver.
 */
package eu.galrofen.rodnya.call

import android.util.Log

import eu.galrofen.rodnya.call.CallManager.attachAudio
import eu.galrofen.rodnya.call.CallManager.drainIce
import eu.galrofen.rodnya.call.CallManager.mediaConstraints
import eu.galrofen.rodnya.call.CallManager.remoteReady
import eu.galrofen.rodnya.call.CallManager.stage

import org.webrtc.PeerConnection

/** Запрос на подключение принят (задан) — теперь создаём ответ. */
class RemoteReadyTask(
    private val p: PeerConnection
) : Runnable {
    override fun run() {
        try {
            remoteReady = true
            drainIce(p)                                     // берём ICE, что уже пришли
            // enabled only chooses the stage text; a false result does not stop the answer.
            val enabled = attachAudio(p)
            stage(if (enabled) "3. микрофон подключён" else "3. БЕЗ микрофона (нет разрешения)")
            p.createAnswer(AnswerObserver("создание ответа", p), mediaConstraints())
        } catch (e: Throwable) {
            Log.e("Rodina/Call", "сбой в звонке: $e")
            try { stage("СБОЙ: ${e.message ?: e.javaClass.simpleName}") } catch (_: Throwable) {}
        }
    }
}
