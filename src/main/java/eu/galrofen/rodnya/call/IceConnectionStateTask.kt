/*
 * Only reports the ICE connection state through stage and changes no call state. The enum name is
 * lowercased, so CHECKING shows as "сеть: checking" and a null state as "сеть: ?".
 */
package eu.galrofen.rodnya.call

import android.util.Log

import eu.galrofen.rodnya.call.CallManager.stage

import org.webrtc.PeerConnection

class IceConnectionStateTask(
    private val state: PeerConnection.IceConnectionState?
) : Runnable {
    override fun run() {
        try {
            // Показываем состояние ICE-пути.
            stage("сеть: ${state?.name?.lowercase() ?: "?"}")
        } catch (e: Throwable) {
            Log.e("Rodina/Call", "сбой в звонке: $e")
            try { stage("СБОЙ: ${e.message ?: e.javaClass.simpleName}") } catch (_: Throwable) {}
        }
    }
}
