/*
 * Routes the answer and decline buttons of the incoming-call notification to CallManager; an
 * intent with any other action is ignored.
 */
package eu.galrofen.rodnya.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import eu.galrofen.rodnya.call.CallManager

/** Кнопки ответа/отклонения из уведомления о входящем звонке. */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_ANSWER -> CallManager.accept()
            ACTION_DECLINE -> CallManager.decline()
        }
    }

    companion object {
        /**
         * RelayService builds its call-button broadcasts from these same constants, so both ends
         * share one action string.
         */
        const val ACTION_ANSWER = "eu.galrofen.rodnya.ANSWER"
        const val ACTION_DECLINE = "eu.galrofen.rodnya.DECLINE"
    }
}
