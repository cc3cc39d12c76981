/*
 * Runs on the main thread after a local description is set, and does nothing.
 */
package eu.galrofen.rodnya.call

class LocalDescSetSuccessRunnable : Runnable {
    override fun run() {}
}
