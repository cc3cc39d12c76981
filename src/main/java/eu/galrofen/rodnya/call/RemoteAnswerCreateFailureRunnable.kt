/*
 * Reports a failed answer creation through CallManager.fail as "what — msg", and only logs and
 * shows a stage if that call throws.
 */
package eu.galrofen.rodnya.call

import android.util.Log

class RemoteAnswerCreateFailureRunnable(private val what: String, private val msg: String) : Runnable {
            override fun run() { CallManager.runCatching {
                CallManager.fail("$what — $msg")
            }.onFailure { Log.e("Rodina/Call", "сбой в звонке: $it"); runCatching { CallManager.stage("СБОЙ: ${it.message ?: it.javaClass.simpleName}") } } }
}
