/*
 * Passes fail the text "$what — $msg" for a failed SDP creation. A null msg prints as the word
 * null, as in "приём запроса — null".
 */
package eu.galrofen.rodnya.call

import android.util.Log

import eu.galrofen.rodnya.call.CallManager.fail
import eu.galrofen.rodnya.call.CallManager.stage

class FailCreateTask(
    private val what: String,
    private val msg: String?
) : Runnable {
    override fun run() {
        try { fail("$what — $msg") } catch (e: Throwable) {
            Log.e("Rodina/Call", "сбой в звонке: $e")
            try { stage("СБОЙ: ${e.message ?: e.javaClass.simpleName}") } catch (_: Throwable) {}
        }
    }
}
