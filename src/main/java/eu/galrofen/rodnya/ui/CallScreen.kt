package eu.galrofen.rodnya.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import eu.galrofen.rodnya.R
import eu.galrofen.rodnya.call.CallManager
import eu.galrofen.rodnya.call.CallManager.EndReason
import eu.galrofen.rodnya.call.CallManager.State
import eu.galrofen.rodnya.data.RodnyaViewModel

// Экран звонка поверх всего; пока звонка нет — ничего не рисует.
@Composable
fun CallScreen(model: RodnyaViewModel) {
    val ui = CallManager.ui
    if (ui.state == State.IDLE) return
    val t = LocalTokens.current
    // часы разговора тикают раз в секунду
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    DisposableEffect(ui.state) {
        val tick = object : Runnable {
            override fun run() { now = System.currentTimeMillis(); CallManager.main.postDelayed(this, 1000L) }
        }
        if (ui.state == State.ACTIVE) CallManager.main.postDelayed(tick, 1000L)
        onDispose { CallManager.main.removeCallbacks(tick) }
    }
    val status = when (ui.state) {
        State.INCOMING -> stringResource(R.string.call_incoming)
        State.OUTGOING -> stringResource(R.string.call_outgoing)
        State.ACTIVE -> if (ui.reconnecting) stringResource(R.string.call_reconnecting)
            else stringResource(R.string.call_active) + " · " + duration(now - ui.start)
        else -> when (ui.why) {
            EndReason.TALKED -> stringResource(R.string.call_ended_duration, duration(ui.ended - ui.start))
            EndReason.NO_ANSWER -> stringResource(R.string.call_ended_noanswer)
            EndReason.BUSY -> stringResource(R.string.call_ended_busy)
            EndReason.DECLINED -> stringResource(R.string.call_ended_declined)
            EndReason.CANCELLED -> stringResource(R.string.call_ended_cancelled)
            EndReason.LOST -> stringResource(R.string.call_ended_lost)
            EndReason.FAILED -> stringResource(R.string.call_failed)
            EndReason.NONE -> stringResource(R.string.call_ended)
        }
    }
    val name = ui.peerName.ifEmpty { stringResource(R.string.relative) }
    Surface(Modifier.fillMaxSize(), color = t.callBg) {
        Column(
            Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(32.dp))
            Box(Modifier.size(112.dp).background(t.callTile, CircleShape), contentAlignment = Alignment.Center) {
                Text(name.take(1).uppercase(), color = Color.White, fontSize = Type.glyph)
            }
            Spacer(Modifier.height(20.dp))
            Text(name, color = Color.White, fontSize = Type.xxl, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            Text(status, color = if (ui.state == State.ENDED) t.callBad else t.callSub, fontSize = Type.l)
            if (model.showCallStages && ui.stage.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(ui.stage, color = t.callDim, fontSize = Type.xs, textAlign = TextAlign.Center)
            }
            // без разрешения на микрофон собеседник нас не слышит
            val live = ui.state == State.ACTIVE || ui.state == State.OUTGOING || ui.answering
            if (live && !ui.micOn) {
                Spacer(Modifier.height(20.dp))
                Column(
                    Modifier.fillMaxWidth().background(t.callOff, RoundedCornerShape(12.dp)).padding(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(stringResource(R.string.call_no_mic_banner), color = t.callBad, fontSize = Type.s,
                        textAlign = TextAlign.Center)
                    TextButton(onClick = { CallManager.onNeedMic?.invoke() }) {
                        Text(stringResource(R.string.call_mic_on), color = Color.White)
                    }
                }
            }
            Spacer(Modifier.weight(1f))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                when {
                    ui.state == State.INCOMING && !ui.answering -> {
                        CallButton(R.string.call_decline, Icons.Filled.CallEnd, t.dangerCall) { CallManager.decline() }
                        CallButton(R.string.call_answer, Icons.Filled.Call, t.go) { CallManager.accept() }
                    }
                    ui.state == State.OUTGOING ->
                        CallButton(R.string.call_cancel, Icons.Filled.CallEnd, t.dangerCall) { CallManager.hangUp() }
                    ui.state == State.ACTIVE || ui.state == State.INCOMING -> {
                        CallButton(R.string.call_mic, if (ui.muted) Icons.Filled.MicOff else Icons.Filled.Mic,
                            if (ui.muted) t.callMuteOn else t.callMute) { CallManager.toggleMute() }
                        CallButton(R.string.call_speaker, Icons.Filled.VolumeUp,
                            if (ui.speaker) t.callMuteOn else t.callOff) { CallManager.toggleSpeaker() }
                        CallButton(R.string.call_hangup, Icons.Filled.CallEnd, t.dangerCall) { CallManager.hangUp() }
                    }
                }
            }
        }
    }
}

@Composable
private fun CallButton(label: Int, icon: ImageVector, color: Color, onClick: () -> Unit) {
    Column(
        Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(64.dp).background(color, CircleShape), contentAlignment = Alignment.Center) {
            Icon(icon, null, tint = Color.White)
        }
        Spacer(Modifier.height(6.dp))
        Text(stringResource(label), color = Color.White, fontSize = Type.xs)
    }
}

private fun duration(ms: Long): String = mmss((ms / 1000).coerceAtLeast(0).toInt())
