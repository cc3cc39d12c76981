package eu.galrofen.rodnya.call

import org.webrtc.SessionDescription

/** создание SDP при записи не обрабатывается — ничего не делает */
class LocalDescriptionCreatedRunnable(private val sdp: SessionDescription) :
    Runnable {
    override fun run() {
    }
}
