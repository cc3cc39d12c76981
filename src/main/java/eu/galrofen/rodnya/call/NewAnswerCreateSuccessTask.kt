package eu.galrofen.rodnya.call

import android.util.Log
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/** Подстраивает Opus в описании, записывает его как локальное и отправляет ANSWER. */
internal class NewAnswerCreateSuccessTask(
    private val session: SessionDescription,
    private val connection: PeerConnection,
) : Runnable {
    override fun run() {
        try {
            // The session's own type is kept and only its text passes through tuneOpus.
            val sdp = SessionDescription(session.type, CallManager.tuneOpus(session.description))
            connection.setLocalDescription(LocalAnswerObserver("запись нового ответа"), sdp)
            // Sent without waiting for setLocalDescription to finish. A failed write is reported
            // separately through LocalAnswerObserver.
            CallManager.send(CallSignal(CallSignal.Type.ANSWER, CallManager.callId, sdp.description))
        } catch (t: Throwable) {
            Log.e("Rodina/Call", "сбой в звонке: $t")
            try {
                CallManager.stage("СБОЙ: ${t.message ?: t.javaClass.simpleName}")
            } catch (ignored: Throwable) {}
        }
    }
}
