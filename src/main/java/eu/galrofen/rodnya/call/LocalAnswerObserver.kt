/*
 * Observes the write of a new local answer and hands each SdpObserver outcome to its own Runnable
 * task. Every callback runs its task at once when already on the main looper and otherwise posts
 * it to CallManager.main, so each task runs on the main thread. Failures carry the observer's
 * label into CallManager.fail.
 */
package eu.galrofen.rodnya.call

import android.os.Looper
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** Наблюдатель записи нового ответа; успешные исходы ничего не меняют, сбои уходят в [CallManager.fail]. */
class LocalAnswerObserver(private val what: String) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {
        // A null description is dropped without any task or report.
        if (sdp == null) return
        val r = LocalAnswerCreateSuccessTask(sdp)
        // Running inline on the main thread avoids a post; any other thread queues the task
        // instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run()
        } else {
            CallManager.main.post(r)
        }
    }
    override fun onSetSuccess() {
        val r = LocalAnswerSetSuccessTask()
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run()
        } else {
            CallManager.main.post(r)
        }
    }
    override fun onCreateFailure(error: String?) {
        // what labels the failure, giving messages like "what — error".
        val r = LocalAnswerCreateFailureTask(what, error)
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run()
        } else {
            CallManager.main.post(r)
        }
    }
    override fun onSetFailure(error: String?) {
        val r = LocalAnswerSetFailureTask(what, error)
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run()
        } else {
            CallManager.main.post(r)
        }
    }
}
