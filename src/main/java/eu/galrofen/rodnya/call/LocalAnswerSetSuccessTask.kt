package eu.galrofen.rodnya.call

/**
 * A successful write of the new answer triggers no further signalling or state change.
 */
internal class LocalAnswerSetSuccessTask : Runnable {
    override fun run() {}
}
