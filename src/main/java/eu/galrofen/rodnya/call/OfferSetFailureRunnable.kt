/*
 * Hands a failed offer set to CallManager.fail as "what — msg". A throw from fail is logged and
 * shown as a failure stage.
 */
package eu.galrofen.rodnya.call

import android.util.Log

class OfferSetFailureRunnable(
    private val what: String,
    private val msg: String?,
) : Runnable {
    override fun run() {
        try { CallManager.fail("$what — $msg")
        } catch (t: Throwable) {
            Log.e("Rodina/Call", "сбой в звонке: $t")
            runCatching { CallManager.stage("СБОЙ: ${t.message ?: t.javaClass.simpleName}") }
        }
    }
}
