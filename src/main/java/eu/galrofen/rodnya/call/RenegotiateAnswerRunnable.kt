/*
 * During renegotiation, flushes queued ICE candidates into the connection, then creates a new
 * answer and reports the result to the observer from CallManager.sdpObs, labelled новый ответ.
 */
package eu.galrofen.rodnya.call

import android.util.Log
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

class RenegotiateAnswerRunnable(private val description: SessionDescription, private val connection: PeerConnection) : Runnable {
            override fun run() { CallManager.runCatching {
                CallManager.drainIce(connection); connection.createAnswer(CallManager.sdpObs("новый ответ", connection), CallManager.mediaConstraints())
            }.onFailure { Log.e("Rodina/Call", "сбой в звонке: $it"); runCatching { CallManager.stage("СБОЙ: ${it.message ?: it.javaClass.simpleName}") } } }
}
