/*
 * Reports a failed restart offer creation through CallManager.fail as "what — msg". If fail itself
 * throws, the error is logged and its message passed to CallManager.stage.
 */
package eu.galrofen.rodnya.call

import android.util.Log

class TryRestartCreateFailureRunnable(private val what: String, private val msg: String) :
    Runnable {
    override fun run() {
        try {
            CallManager.fail("$what — $msg")
        } catch (e: Throwable) {
            Log.e("Rodina/Call", "сбой в звонке: $e")
            try {
                CallManager.stage("СБОЙ: " + (e.message ?: e::class.java.simpleName))
            } catch (e2: Throwable) {
            }
        }
    }
}
