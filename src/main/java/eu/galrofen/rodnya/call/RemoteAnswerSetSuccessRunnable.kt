/*
 * Runs after the remote answer is applied. It sets remoteReady so later ICE candidates go straight
 * in, flushes those queued earlier, and shows stage 4.
 */
package eu.galrofen.rodnya.call

import android.util.Log
import org.webrtc.PeerConnection

class RemoteAnswerSetSuccessRunnable(private val connection: PeerConnection) : Runnable {
            override fun run() { CallManager.runCatching {
                remoteReady = true; CallManager.drainIce(connection); CallManager.stage("4. ответ принят, соединяюсь")
            }.onFailure { Log.e("Rodina/Call", "сбой в звонке: $it"); runCatching { CallManager.stage("СБОЙ: ${it.message ?: it.javaClass.simpleName}") } } }
}
