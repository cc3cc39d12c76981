/*
 * LocalDescObserver runs this on the main thread with the created description, and run does
 * nothing with it.
 */
package eu.galrofen.rodnya.call

import org.webrtc.SessionDescription

class LocalDescCreateSuccessRunnable(
    private val sdp: SessionDescription,
) : Runnable {
    override fun run() { }
}
