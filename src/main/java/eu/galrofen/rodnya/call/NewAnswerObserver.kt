package eu.galrofen.rodnya.call

import android.os.Looper
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Наблюдатель SDP при пересогласовании: каждый исход передаётся своей задаче,
 * которая выполняется в главном потоке.
 */
class NewAnswerObserver(
    private val what: String,
    private val connection: PeerConnection,
) : SdpObserver {

    /**
     * Same contract as AnswerObserver, but each outcome has its own task class. A null
     * session is dropped without any report.
     */
    override fun onCreateSuccess(session: SessionDescription?) {
        if (session == null) return
        val r = NewAnswerCreateSuccessTask(session, connection)
        // On the main thread the task runs inline, otherwise it is queued on CallManager.main. The
        // same rule applies to all four outcomes.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run()
        } else {
            CallManager.main.post(r)
        }
    }

    override fun onSetSuccess() {
        val r = NewAnswerSetSuccessTask(connection)
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run()
        } else {
            CallManager.main.post(r)
        }
    }

    /**
     * Only the failure tasks receive `what`; it prefixes the message given to CallManager.fail.
     */
    override fun onCreateFailure(error: String?) {
        val r = NewAnswerCreateFailureTask(what, error)
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run()
        } else {
            CallManager.main.post(r)
        }
    }

    override fun onSetFailure(error: String?) {
        val r = NewAnswerSetFailureTask(what, error)
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run()
        } else {
            CallManager.main.post(r)
        }
    }
}
