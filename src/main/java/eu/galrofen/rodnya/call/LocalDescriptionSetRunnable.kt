package eu.galrofen.rodnya.call

/** локальное SDP записано */
class LocalDescriptionSetRunnable : Runnable {
    override fun run() {}
}
