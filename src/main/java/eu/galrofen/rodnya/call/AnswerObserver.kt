package eu.galrofen.rodnya.call

import android.os.Looper
import android.util.Log
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Наблюдатель SDP при создании ответа. Каждый исход выполняется в главном потоке:
 * описание подстраивается под Opus, записывается как локальное и уходит как ANSWER.
 */
class AnswerObserver(
    private val what: String,
    private val connection: PeerConnection,
) : SdpObserver {
    /**
     * A null description ends here silently: nothing is recorded, sent or reported.
     */
    override fun onCreateSuccess(sdp: SessionDescription?) {
        if (sdp == null) return
        val runnable = Runnable {
            try {
                // Only the text goes through tuneOpus and the type is kept. The same tuned object
                // is both recorded and sent, so the peer gets exactly what was set locally.
                val tuned = SessionDescription(sdp.type, CallManager.tuneOpus(sdp.description))
                connection.setLocalDescription(LocalAnswerObserver("запись нового ответа"), tuned)
                // Sent right after the asynchronous setLocalDescription call without waiting for
                // it. A failed write is reported later through LocalAnswerObserver and
                // CallManager.fail.
                CallManager.send(CallSignal(CallSignal.Type.ANSWER, CallManager.callId, tuned.description))
            } catch (t: Throwable) {
                Log.e("Rodina/Call", "сбой в звонке: $t")
                try {
                    // With a null message the class name is shown, e.g. "СБОЙ:
                    // NullPointerException". This has its own try so an error while reporting
                    // cannot escape the Runnable onto the main looper.
                    CallManager.stage("СБОЙ: ${t.message ?: t.javaClass.simpleName}")
                } catch (ignored: Throwable) {}
            }
        }
        // On the main thread the task runs inline. From any other thread it is queued on
        // CallManager.main, so CallManager is only touched from the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run()
        } else {
            CallManager.main.post(runnable)
        }
    }
    override fun onSetSuccess() {
        // A set brings no description: the answer was recorded and sent in onCreateSuccess.
    }
    override fun onCreateFailure(msg: String?) {
        val runnable = Runnable {
            try {
                // A null msg is written as the text "null" after the dash.
                CallManager.fail("$what — $msg")
            } catch (t: Throwable) {
                Log.e("Rodina/Call", "сбой в звонке: $t")
                try {
                    CallManager.stage("СБОЙ: ${t.message ?: t.javaClass.simpleName}")
                } catch (ignored: Throwable) {}
            }
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run()
        } else {
            CallManager.main.post(runnable)
        }
    }
    override fun onSetFailure(msg: String?) {
        val runnable = Runnable {
            try {
                CallManager.fail("$what — $msg")
            } catch (t: Throwable) {
                Log.e("Rodina/Call", "сбой в звонке: $t")
                try {
                    CallManager.stage("СБОЙ: ${t.message ?: t.javaClass.simpleName}")
                } catch (ignored: Throwable) {}
            }
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run()
        } else {
            CallManager.main.post(runnable)
        }
    }
}
