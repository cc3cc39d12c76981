/*
 * Reports a failed description creation through CallManager.fail as "what — error"; a null error
 * shows as the text null.
 */
package eu.galrofen.rodnya.call

import android.util.Log

internal class LocalAnswerCreateFailureTask(
    private val what: String,
    private val error: String?,
) : Runnable {
    override fun run() {
        try {
            CallManager.fail("$what — $error")
        } catch (t: Throwable) {
            // If fail throws, the error is logged and shown as a stage, and a throw from stage is
            // swallowed.
            Log.e("Rodina/Call", "сбой в звонке: $t")
            try {
                CallManager.stage("СБОЙ: ${t.message ?: t.javaClass.simpleName}")
            } catch (ignored: Throwable) {}
        }
    }
}
