/*
 * Reports through stage that audio has started. It gets no track data and changes no call state.
 */
package eu.galrofen.rodnya.call

import android.util.Log

import eu.galrofen.rodnya.call.CallManager.stage

class TrackTask : Runnable {
    override fun run() {
        try {
            stage("звук пошёл")
        } catch (e: Throwable) {
            Log.e("Rodina/Call", "сбой в звонке: $e")
            try { stage("СБОЙ: ${e.message ?: e.javaClass.simpleName}") } catch (_: Throwable) {}
        }
    }
}
