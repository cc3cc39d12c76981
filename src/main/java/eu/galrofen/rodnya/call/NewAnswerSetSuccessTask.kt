package eu.galrofen.rodnya.call

import org.webrtc.PeerConnection

/**
 * Успешная запись: описания нет, ответ уже записан и отправлен при создании.
 */
internal class NewAnswerSetSuccessTask(
    private val connection: PeerConnection,
) : Runnable {
    /**
     * Records and sends nothing: NewAnswerCreateSuccessTask did both with the created answer.
     */
    override fun run() {}
}
