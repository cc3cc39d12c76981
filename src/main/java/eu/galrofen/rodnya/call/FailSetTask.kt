/*
 * Passes fail the text "$what — $msg" for a failed set of a session description. If fail throws,
 * the error is logged and shown through stage.
 */
package eu.galrofen.rodnya.call

import android.util.Log

import eu.galrofen.rodnya.call.CallManager.fail
import eu.galrofen.rodnya.call.CallManager.stage

/** Запрос на подключение/ответ не задался — завершаем звонок с ошибкой. */
class FailSetTask(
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
