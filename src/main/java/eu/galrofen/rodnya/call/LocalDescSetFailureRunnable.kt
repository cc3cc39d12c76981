/*
 * Hands a failed local-description set to CallManager.fail, labelled with the step name. If fail
 * itself throws, the error is logged and shown as a stage.
 */
package eu.galrofen.rodnya.call

import android.util.Log

class LocalDescSetFailureRunnable(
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
