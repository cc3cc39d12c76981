package eu.galrofen.rodnya.ui

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import eu.galrofen.rodnya.R
import eu.galrofen.rodnya.data.ConnState
import eu.galrofen.rodnya.data.Contact
import eu.galrofen.rodnya.data.Message
import eu.galrofen.rodnya.data.Payload
import eu.galrofen.rodnya.data.RodnyaViewModel

// Список чатов: состояние связи, полоса «уведомления выключены», поиск, строки чатов.
@Composable
internal fun ChatList(model: RodnyaViewModel, onOpen: (String) -> Unit) {
    val ctx = LocalContext.current
    val tk = LocalTokens.current
    var notifOn by remember { mutableStateOf(true) }
    // Проверяем заново, когда приложение возвращается на экран
    val check = remember { { notifOn = NotificationManagerCompat.from(ctx).areNotificationsEnabled() } }
    val idle = remember { {} }
    LifecycleObserver(check, idle)
    Column(Modifier.fillMaxSize()) {
        if (model.conn != ConnState.OK) {
            Text(stringResource(model.conn.labelRes), Modifier.fillMaxWidth().background(tk.warnBg).padding(8.dp),
                color = tk.warnFg, fontSize = Type.s)
        }
        if (!notifOn) {
            Column(Modifier.fillMaxWidth().background(tk.warnBg).padding(12.dp)) {
                Text(stringResource(R.string.notif_off_title), color = tk.warnFg, fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.notif_off_body), fontSize = Type.xs)
                Row(Modifier.clickable {
                    ctx.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName))
                }.padding(top = 8.dp)) { NotifBandFixText(tk) }
            }
        }
        OutlinedTextField(model.search, { model.search = it }, Modifier.fillMaxWidth().padding(12.dp),
            singleLine = true, placeholder = { Text(stringResource(R.string.search_hint)) },
            leadingIcon = { Icon(Icons.Filled.Search, null) }, trailingIcon = { SearchClearIcon(model) })
        val ordered = model.visibleContacts()
        if (ordered.isEmpty() && model.search.isNotBlank()) {
            Text(stringResource(R.string.nothing_found), Modifier.padding(24.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        LazyColumn(Modifier.fillMaxSize()) {
            items(ordered.size, key = { ordered[it].id }) { ChatListItem(ordered, model, onOpen, it) }
        }
    }
}

// Строка чата: цветной кружок с буквой, имя, превью, время, непрочитанные, «в сети», местное время.
@Composable
internal fun ChatRow(
    c: Contact, last: Message?, online: Boolean, localTime: String, unread: Int, time: String, onClick: () -> Unit,
) {
    val ctx = LocalContext.current
    val sub = MaterialTheme.colorScheme.onSurfaceVariant
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Box {
            Box(Modifier.size(48.dp).clip(CircleShape).background(Color(c.colorArgb)), Alignment.Center) {
                Text(c.name.take(1).uppercase(), color = Color.White, fontSize = Type.l, fontWeight = FontWeight.Bold)
            }
            if (online) Box(Modifier.align(Alignment.BottomEnd).size(12.dp).clip(CircleShape).background(LocalTokens.current.go))
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(c.name, Modifier.weight(1f), fontSize = Type.m, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(time, fontSize = Type.xs, color = sub)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                val preview = if (last == null) stringResource(R.string.no_messages)
                    else (if (last.who == "out") stringResource(R.string.you_prefix).trim() + " " else "") + Payload.preview(ctx, last)
                Text(preview, Modifier.weight(1f), fontSize = Type.s, color = sub,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (localTime.isNotEmpty()) Text(localTime, Modifier.padding(start = 8.dp), fontSize = Type.xs, color = sub)
                if (unread > 0) Badge(Modifier.padding(start = 8.dp)) { Text("$unread") }
            }
        }
    }
}
