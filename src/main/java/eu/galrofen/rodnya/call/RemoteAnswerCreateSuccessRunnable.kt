/*
 * Marks the remote side ready once an answer description is created, then flushes queued ICE
 * candidates into the given connection and shows stage 4.
 */
package eu.galrofen.rodnya.call

import android.util.Log
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

class RemoteAnswerCreateSuccessRunnable(private val description: SessionDescription, private val connection: PeerConnection) : Runnable {
            override fun run() { CallManager.runCatching {
                remoteReady = true; CallManager.drainIce(connection); CallManager.stage("4. ответ принят, соединяюсь")
            }.onFailure { Log.e("Rodina/Call", "сбой в звонке: $it"); runCatching { CallManager.stage("СБОЙ: ${it.message ?: it.javaClass.simpleName}") } } }
}
