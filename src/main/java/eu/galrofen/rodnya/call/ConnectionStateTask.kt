/*
 * Handles each PeerConnection state change by updating the call state shared in CallManager:
 * disconnectedAt, talked, ui and the restart path. CONNECTED clears the outage mark that
 * ConnectionRecoveryCheck reads. DISCONNECTED sets that mark and schedules the check. FAILED
 * restarts or waits depending on call direction, and CLOSED ends the call. Exceptions are logged
 * and shown through stage instead of escaping run.
 */
package eu.galrofen.rodnya.call

import android.util.Log

import eu.galrofen.rodnya.call.CallManager.State
import eu.galrofen.rodnya.call.CallManager.armGiveUp
import eu.galrofen.rodnya.call.CallManager.disconnectedAt
import eu.galrofen.rodnya.call.CallManager.finish
import eu.galrofen.rodnya.call.CallManager.main
import eu.galrofen.rodnya.call.CallManager.outgoing
import eu.galrofen.rodnya.call.CallManager.pushUi
import eu.galrofen.rodnya.call.CallManager.restarts
import eu.galrofen.rodnya.call.CallManager.stage
import eu.galrofen.rodnya.call.CallManager.stopRingback
import eu.galrofen.rodnya.call.CallManager.talked
import eu.galrofen.rodnya.call.CallManager.tryRestart
import eu.galrofen.rodnya.call.CallManager.ui

import org.webrtc.PeerConnection

/** Изменилось состояние соединения звонка (на главном). */
class ConnectionStateTask(
    private val state: PeerConnection.PeerConnectionState
) : Runnable {
    override fun run() {
        try {
            when (state) {
                PeerConnection.PeerConnectionState.CONNECTED -> {
                    // Связь держится — обрыв (если был) больше не считаем аварией.
                    disconnectedAt = 0L
                    // talked tells the first connection apart from later recoveries. Only the
                    // first one stops ringback, switches ui to ACTIVE and stamps start, so a
                    // reconnect never overwrites start.
                    if (!talked) {
                        talked = true
                        stage("5. СОЕДИНИЛОСЬ — разговор идёт")
                        stopRingback()
                        ui = ui.copy(state = State.ACTIVE, start = System.currentTimeMillis(), reconnecting = false)
                        pushUi()
                    } else if (ui.reconnecting) { ui = ui.copy(reconnecting = false); pushUi() }
                }
                PeerConnection.PeerConnectionState.CLOSED -> {
                    stage("связь потеряна")
                    finish(false)
                }
                PeerConnection.PeerConnectionState.FAILED -> {
                    // Связь умерла. Инициатор переподключается сам;
                    // отвечающий не бросает звонок и ждёт.
                    if (outgoing && restarts < 4) {
                        if (disconnectedAt == 0L) disconnectedAt = System.currentTimeMillis()
                        tryRestart("путь оборвался")
                        armGiveUp()
                    } else if (!outgoing) {
                        if (disconnectedAt == 0L) disconnectedAt = System.currentTimeMillis()
                        stage("связь пропала, жду…")
                        armGiveUp()
                    } else {
                        stage("связь потеряна")
                        finish(false)
                    }
                }
                // Unlike FAILED, this overwrites disconnectedAt on every event, and each event
                // queues its own ConnectionRecoveryCheck.
                PeerConnection.PeerConnectionState.DISCONNECTED -> {
                    // Звонок не разрываем: отмечаем обрыв и показываем переподключение.
                    disconnectedAt = System.currentTimeMillis()
                    stage("связь пропала, жду…")
                    ui = ui.copy(reconnecting = true)
                    pushUi()
                    // Если через 2.5 с связь так и не вернётся — пробуем перезапуск.
                    main.postDelayed(ConnectionRecoveryCheck, 2500L)
                    armGiveUp()
                }
                else -> { /* CONNECTING / NEW — просто ждём */ }
            }
        } catch (e: Throwable) {
            // The inner try keeps a failure inside stage from escaping run.
            Log.e("Rodina/Call", "сбой в звонке: $e")
            try { stage("СБОЙ: ${e.message ?: e.javaClass.simpleName}") } catch (_: Throwable) {}
        }
    }
}
