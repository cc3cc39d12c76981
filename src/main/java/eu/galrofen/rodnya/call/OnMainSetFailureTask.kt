/*
 * Reports a failed description write to CallManager.fail under the given label when run.
 */
package eu.galrofen.rodnya.call

import android.util.Log

class OnMainSetFailureTask(private val what: String, private val error: String?) : Runnable {
    override fun run() {
        try {
            CallManager.fail("$what — $error")
        } catch (t: Throwable) {
            // Errors thrown while failing are logged and staged, never rethrown.
            Log.e("Rodina/Call", "сбой в звонке: $t")
            try {
                CallManager.stage("СБОЙ: ${t.message ?: t.javaClass.simpleName}")
            } catch (ignored: Throwable) {}
        }
    }
}
