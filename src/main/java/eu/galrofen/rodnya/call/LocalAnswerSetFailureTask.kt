/*
 * Reports a failed write of the local description through CallManager.fail, joining the label and
 * error with a dash.
 */
package eu.galrofen.rodnya.call

import android.util.Log

internal class LocalAnswerSetFailureTask(
    private val what: String,
    private val error: String?,
) : Runnable {
    override fun run() {
        try {
            CallManager.fail("$what — $error")
        } catch (t: Throwable) {
            // A throw from fail is logged and staged; a second throw is ignored.
            Log.e("Rodina/Call", "сбой в звонке: $t")
            try {
                CallManager.stage("СБОЙ: ${t.message ?: t.javaClass.simpleName}")
            } catch (ignored: Throwable) {}
        }
    }
}
