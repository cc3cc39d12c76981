/*
 * Continues the answering flow after an SDP is created. It marks the remote side ready, applies
 * buffered ICE to p, tries to attach the microphone, and then asks p for an answer. AnswerObserver
 * receives the result.
 */
package eu.galrofen.rodnya.call

import android.util.Log

import eu.galrofen.rodnya.call.CallManager.attachAudio
import eu.galrofen.rodnya.call.CallManager.drainIce
import eu.galrofen.rodnya.call.CallManager.mediaConstraints
import eu.galrofen.rodnya.call.CallManager.remoteReady
import eu.galrofen.rodnya.call.CallManager.stage

import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

class RemoteOfferTask(
    private val desc: SessionDescription,
    private val p: PeerConnection
) : Runnable {
    override fun run() {
        try {
            // Применяем ICE из буфера и, если есть разрешение, добавляем
            // микрофон. Без разрешения всё равно отвечаем — приём звука есть.
            remoteReady = true
            drainIce(p)
            val media = attachAudio(p)
            stage(if (media) "3. микрофон подключён" else "3. БЕЗ микрофона (нет разрешения)")
            // The answer is requested only after attachAudio, so a track added there can appear in
            // the answer SDP.
            p.createAnswer(AnswerObserver("создание ответа", p), mediaConstraints())
        } catch (e: Throwable) {
            Log.e("Rodina/Call", "сбой в звонке: $e")
            try { stage("СБОЙ: ${e.message ?: e.javaClass.simpleName}") } catch (_: Throwable) {}
        }
    }
}
