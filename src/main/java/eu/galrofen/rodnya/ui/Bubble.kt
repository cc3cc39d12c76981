package eu.galrofen.rodnya.ui

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import eu.galrofen.rodnya.R
import eu.galrofen.rodnya.data.Message
import eu.galrofen.rodnya.data.MsgKind
import eu.galrofen.rodnya.data.Payload
import eu.galrofen.rodnya.data.RodnyaViewModel
import eu.galrofen.rodnya.data.Voice
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

// Один календарный день?
fun sameDay(a: Long, b: Long): Boolean {
    val x = Calendar.getInstance().apply { timeInMillis = a }
    val y = Calendar.getInstance().apply { timeInMillis = b }
    return x.get(Calendar.YEAR) == y.get(Calendar.YEAR) && x.get(Calendar.DAY_OF_YEAR) == y.get(Calendar.DAY_OF_YEAR)
}

// Разделитель дня: «сегодня», «вчера» или дата.
@Composable
internal fun DayDivider(timeMillis: Long) {
    val now = System.currentTimeMillis()
    val text = when {
        sameDay(timeMillis, now) -> stringResource(R.string.day_today)
        sameDay(timeMillis, now - 86_400_000L) -> stringResource(R.string.day_yesterday)
        else -> SimpleDateFormat("d MMMM yyyy", Locale.getDefault()).format(Date(timeMillis))
    }
    Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
        Text(text, fontSize = Type.xs, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

internal fun mmss(sec: Int) = "%d:%02d".format(sec / 60, sec % 60)

// Пузырь сообщения: долгое нажатие — ответ, тап по фото — на весь экран (или загрузка в режиме экономии).
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun Bubble(m: Message, saver: Boolean, onLoad: () -> Unit, onReply: () -> Unit, onFull: () -> Unit) {
    val out = m.who == "out"
    val ctx = LocalContext.current
    val askLoad = m.kind == MsgKind.PHOTO && saver && !out && !m.loaded && m.imageB64.isNotEmpty()
    val photo = if (m.kind != MsgKind.PHOTO || askLoad || m.imageB64.isEmpty()) null else remember(m.imageB64) {
        try {
            val b = Base64.decode(m.imageB64, Base64.NO_WRAP)
            BitmapFactory.decodeByteArray(b, 0, b.size)?.asImageBitmap()
        } catch (_: Exception) { null }
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 3.dp),
        horizontalArrangement = if (out) Arrangement.End else Arrangement.Start) {
        Surface(
            shape = RoundedCornerShape(Radius.bubble),
            color = if (out) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
            modifier = Modifier.sizeIn(maxWidth = 300.dp).combinedClickable(
                onClick = { if (askLoad) onLoad() else if (photo != null) onFull() },
                onLongClick = onReply,
            ),
        ) {
            Column(Modifier.padding(10.dp)) {
                if (!out && m.fromName.isNotEmpty()) Text(m.fromName, fontSize = Type.xs, fontWeight = FontWeight.Bold, color = Accent)
                if (m.quote.isNotEmpty()) Column(Modifier.padding(bottom = 4.dp)) {
                    if (m.quoteWho.isNotEmpty()) Text(m.quoteWho, fontSize = Type.xs, fontWeight = FontWeight.Bold, color = Accent)
                    Text(m.quote, fontSize = Type.xs, maxLines = 2, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                when (m.kind) {
                    MsgKind.TEXT -> Text(m.text, fontSize = Type.body)
                    MsgKind.CALL -> Text(Payload.callText(ctx, m), fontSize = Type.m)
                    MsgKind.VOICE -> VoiceBubble(m)
                    MsgKind.PHOTO -> {
                        when {
                            m.imageB64.isEmpty() -> Text(stringResource(R.string.media_expired), fontSize = Type.s)
                            askLoad -> Text(stringResource(R.string.photo_tap_to_load), fontSize = Type.s, color = Accent)
                            photo == null -> Text(stringResource(R.string.photo_broken), fontSize = Type.s)
                            else -> Image(photo, m.caption.ifEmpty { stringResource(R.string.preview_photo) },
                                Modifier.sizeIn(maxWidth = 280.dp, maxHeight = 320.dp))
                        }
                        if (m.caption.isNotEmpty()) Text(m.caption, fontSize = Type.body)
                    }
                }
                Text(
                    SimpleDateFormat("HH:mm", Locale.ROOT).format(Date(m.timeMillis)) +
                        if (m.pending) " · " + stringResource(R.string.will_send_later) else "",
                    fontSize = Type.xs, color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

// Голосовое в пузыре: длительность и play / stop; файла нет — «утеряно», стёрто по сроку — «истекло».
@Composable
private fun VoiceBubble(m: Message) {
    val file = Voice.fileFor(LocalContext.current, m.id)
    var playing by remember(m.id) { mutableStateOf(Voice.playingId == m.id) }
    DisposableEffect(m.id) { VoiceBubbleDisposable(m) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        when {
            !m.hasAudio -> Text(stringResource(R.string.media_expired), fontSize = Type.s)
            !file.exists() -> Text(stringResource(R.string.voice_lost), fontSize = Type.s)
            else -> IconButton(onClick = {
                Voice.toggle(file, m.id) { playing = false }
                playing = Voice.playingId == m.id
            }) {
                Icon(if (playing) Icons.Filled.Stop else Icons.Filled.PlayArrow,
                    stringResource(if (playing) R.string.voice_stop else R.string.voice_play))
            }
        }
        Text(mmss(m.durationSec), fontSize = Type.m, modifier = Modifier.padding(horizontal = 8.dp))
    }
}

// Полоса записи: секунды, отмена и стоп.
@Composable
internal fun RecordingBar(seconds: Int, onStop: () -> Unit, onCancel: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onCancel) { Icon(Icons.Filled.Close, stringResource(R.string.cancel)) }
        Text(stringResource(R.string.voice_recording), fontSize = Type.m, color = LocalTokens.current.danger)
        Text(mmss(seconds), fontSize = Type.m, modifier = Modifier.weight(1f).padding(horizontal = 8.dp))
        TextButton(onClick = onStop) { Text(stringResource(R.string.voice_stop)) }
    }
}

// Проверка записи перед отправкой: послушать, отправить, записать заново.
@Composable
internal fun VoiceCheckBar(draft: RodnyaViewModel.VoiceDraft, onSend: () -> Unit, onAgain: () -> Unit) {
    val id = draft.message.id
    val file = Voice.fileFor(LocalContext.current, id)
    var playing by remember(id) { mutableStateOf(false) }
    DisposableEffect(id) { VoiceCheckBarDisposable(id) }
    Column(Modifier.fillMaxWidth().padding(8.dp)) {
        Text(stringResource(R.string.voice_check_title) + " · " + mmss(draft.message.durationSec), fontSize = Type.m)
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = {
                Voice.toggle(file, id) { playing = false }
                playing = Voice.playingId == id
            }) { Text(stringResource(if (playing) R.string.voice_stop else R.string.voice_listen)) }
            TextButton(onClick = onAgain) { Text(stringResource(R.string.voice_again)) }
            Box(Modifier.weight(1f))
            Button(onClick = onSend) { Text(stringResource(R.string.voice_send)) }
        }
    }
}
