/*
 * Hands a failed local-description creation to CallManager.fail as "what — msg", where a null msg
 * prints as "null". If fail throws, the error is logged and shown as a failure stage.
 */
package eu.galrofen.rodnya.call

import android.util.Log

class LocalDescCreateFailureRunnable(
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
