/*
 * Hands the answering side's SDP callbacks to tasks. A created description goes to
 * RemoteOfferTask, a completed set goes to RemoteReadyTask, and each failure goes to a fail task
 * tagged with what. Each callback runs its task inline on the main looper and otherwise posts it
 * through main.
 */
package eu.galrofen.rodnya.call

import android.os.Looper

import eu.galrofen.rodnya.call.CallManager.main

import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Наблюдатель для ОТВЕЧАЕМОГО: после приёма запроса создаёт ответ.
 * Колбэки webrtc могут прийти с рабочего потока — обработку
 * переносим на главный.
 */
class AcceptSdpObserver(
    private val what: String,
    private val p: PeerConnection
) : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription?) {
        // A null description is dropped, so nothing runs and no failure is reported.
        desc ?: return
        val task = RemoteOfferTask(desc, p)
        if (Looper.myLooper() == Looper.getMainLooper()) task.run() else main.post(task)
    }
    override fun onSetSuccess() {
        val task = RemoteReadyTask(p)
        if (Looper.myLooper() == Looper.getMainLooper()) task.run() else main.post(task)
    }
    override fun onCreateFailure(msg: String?) {
        val task = FailCreateTask(what, msg)
        if (Looper.myLooper() == Looper.getMainLooper()) task.run() else main.post(task)
    }
    override fun onSetFailure(msg: String?) {
        val task = FailSetTask(what, msg)
        if (Looper.myLooper() == Looper.getMainLooper()) task.run() else main.post(task)
    }
}
