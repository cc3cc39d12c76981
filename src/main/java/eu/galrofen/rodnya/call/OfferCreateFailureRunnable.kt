/*
 * Hands a failed offer creation to CallManager.fail as "what — msg". If fail throws, the error is
 * logged and shown as a failure stage instead.
 */
package eu.galrofen.rodnya.call

import android.util.Log

class OfferCreateFailureRunnable(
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
