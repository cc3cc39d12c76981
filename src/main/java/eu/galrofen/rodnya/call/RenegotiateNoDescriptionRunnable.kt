/*
 * Does the same as the renegotiation answer path but is built from the connection alone: it
 * flushes queued ICE candidates, then creates a new answer.
 */
package eu.galrofen.rodnya.call

import android.util.Log
import org.webrtc.PeerConnection

class RenegotiateNoDescriptionRunnable(private val connection: PeerConnection) : Runnable {
            override fun run() { CallManager.runCatching {
                CallManager.drainIce(connection); connection.createAnswer(CallManager.sdpObs("новый ответ", connection), CallManager.mediaConstraints())
            }.onFailure { Log.e("Rodina/Call", "сбой в звонке: $it"); runCatching { CallManager.stage("СБОЙ: ${it.message ?: it.javaClass.simpleName}") } } }
}
