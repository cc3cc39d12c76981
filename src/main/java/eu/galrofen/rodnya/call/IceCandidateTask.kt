/*
 * Forwards an ICE candidate as an ICE CallSignal under the current callId. It carries the
 * candidate line, its sdpMid and its m-line index, so the receiver can match it to the right media
 * section.
 */
package eu.galrofen.rodnya.call

import android.util.Log

import eu.galrofen.rodnya.call.CallManager.callId
import eu.galrofen.rodnya.call.CallManager.send
import eu.galrofen.rodnya.call.CallManager.stage

import org.webrtc.IceCandidate

class IceCandidateTask(
    private val candidate: IceCandidate
) : Runnable {
    override fun run() {
        try {
            send(CallSignal(CallSignal.Type.ICE, callId, cand = candidate.sdp,
                mid = candidate.sdpMid, idx = candidate.sdpMLineIndex))
        } catch (e: Throwable) {
            Log.e("Rodina/Call", "сбой в звонке: $e")
            try { stage("СБОЙ: ${e.message ?: e.javaClass.simpleName}") } catch (_: Throwable) {}
        }
    }
}
