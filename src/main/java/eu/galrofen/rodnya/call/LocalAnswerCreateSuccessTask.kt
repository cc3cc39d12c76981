/*
 * Holds a created description; running the task does nothing.
 */
package eu.galrofen.rodnya.call

import org.webrtc.SessionDescription

class LocalAnswerCreateSuccessTask(private val description: SessionDescription) : Runnable {
    override fun run() {}
}
