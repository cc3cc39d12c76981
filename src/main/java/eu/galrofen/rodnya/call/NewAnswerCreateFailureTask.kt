/*
 * Passes a failed creation of the description to CallManager.fail as "what — error", where a null
 * error prints as null.
 */
package eu.galrofen.rodnya.call

import android.util.Log

/** Сбой создания описания передаётся в [CallManager.fail]. */
internal class NewAnswerCreateFailureTask(
    private val what: String,
    private val error: String?,
) : Runnable {
    override fun run() {
        try {
            CallManager.fail("$what — $error")
        } catch (t: Throwable) {
            // If fail throws, the task logs it and stages its message or, when there is none, the
            // exception's class name.
            Log.e("Rodina/Call", "сбой в звонке: $t")
            try {
                CallManager.stage("СБОЙ: ${t.message ?: t.javaClass.simpleName}")
            } catch (ignored: Throwable) {}
        }
    }
}
