/*
 * Reports a failure to apply the remote answer through CallManager.fail as "what — msg", and only
 * logs if that call throws.
 */
package eu.galrofen.rodnya.call

import android.util.Log

class RemoteAnswerSetFailureRunnable(private val what: String, private val msg: String) : Runnable {
            override fun run() { CallManager.runCatching {
                CallManager.fail("$what — $msg")
            }.onFailure { Log.e("Rodina/Call", "сбой в звонке: $it"); runCatching { CallManager.stage("СБОЙ: ${it.message ?: it.javaClass.simpleName}") } } }
}
