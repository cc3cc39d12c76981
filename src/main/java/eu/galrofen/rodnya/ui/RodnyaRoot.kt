/*
 * Picks the top-level screen from the view model and layers overlays over the linked UI.
 * RodnyaRoot applies the theme, then checks onboarding, then linking, and only then shows Linked.
 * Linked shows either one open chat or a scaffold with the chats and settings tabs. It also takes
 * a chat id pushed in through pendingChat. A toast card, an update dialog and the call screen are
 * drawn after that content in the same Box.
 */
package eu.galrofen.rodnya.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import eu.galrofen.rodnya.R
import eu.galrofen.rodnya.data.RodnyaViewModel
import kotlinx.coroutines.delay

// Корень UI: тема, онбординг → подключение → вкладки; поверх — тост, предложение обновления, звонок.
@Composable
fun RodnyaRoot(model: RodnyaViewModel, pendingChat: MutableState<String?>) {
    // themeMode 1 forces light and 2 forces dark; any other value, such as 0, follows the system
    // setting.
    val dark = when (model.themeMode) { 1 -> false; 2 -> true; else -> isSystemInDarkTheme() }
    RodnyaTheme(darkTheme = dark) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            when {
                // Onboarding is checked first, so a state that is linked but not onboarded still
                // shows onboarding.
                !model.onboarded -> Onboarding(model::finishOnboarding)
                !model.linked -> Joining(model)
                else -> Linked(model, pendingChat)
            }
        }
    }
}

@Composable
private fun Linked(model: RodnyaViewModel, pendingChat: MutableState<String?>) {
    // The open chat id and the tab are saveable, so a rotation keeps the same chat or tab; null
    // means no chat is open.
    var open by rememberSaveable { mutableStateOf<String?>(null) }
    var tab by rememberSaveable { mutableStateOf(0) }
    // Чат из уведомления открываем один раз и сразу забываем
    LaunchedEffect(pendingChat.value) {
        // Clearing pendingChat restarts the effect with null, which does nothing, so the same id
        // is never applied twice.
        pendingChat.value?.let { open = it; pendingChat.value = null }
    }
    Box(Modifier.fillMaxSize()) {
        val id = open
        if (id != null) {
            // An open chat replaces the whole scaffold, navigation bar included. Its close
            // callback clears open, which returns to the tab last chosen.
            ChatScreen(model, id) { open = null }
        } else {
            Scaffold(bottomBar = {
                NavigationBar {
                    NavigationBarItem(tab == 0, { tab = 0 }, { Icon(Icons.AutoMirrored.Filled.Chat, null) },
                        label = { Text(stringResource(R.string.tab_chats)) })
                    NavigationBarItem(tab == 1, { tab = 1 }, { Icon(Icons.Filled.Settings, null) },
                        label = { Text(stringResource(R.string.tab_settings)) })
                }
            }) { pad ->
                Box(Modifier.padding(pad)) {
                    // Tab 0 is the chat list and any other value is settings; picking a chat in
                    // the list sets open.
                    if (tab == 0) ChatList(model) { open = it } else Settings(model)
                }
            }
        }
        // Drawn after the content in the same Box, so the card sits above it. Tapping the card
        // opens that contact's chat even when another chat is already open.
        model.toast?.let { t -> ToastCard(model, t) { open = it } }
        model.update?.let { UpdateOffer(model, it) }
        // Composed on every pass and last, so whatever it draws lies above the toast.
        CallScreen(model)
    }
}

// Сообщение в другом чате: кто и что; тап открывает чат, само исчезает.
@Composable
private fun ToastCard(model: RodnyaViewModel, t: RodnyaViewModel.Toast, onOpen: (String) -> Unit) {
    // Keyed on the toast, so a new toast restarts the four-second timer. If the card leaves
    // composition first, the delay is cancelled and dismissToast is not called.
    LaunchedEffect(t) { delay(4000); model.dismissToast() }
    // A tap dismisses the toast before opening the chat, so the card does not stay over the chat.
    Card(
        Modifier.statusBarsPadding().padding(12.dp).fillMaxWidth()
            .clickable { model.dismissToast(); onOpen(t.contactId) },
        elevation = CardDefaults.cardElevation(6.dp),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(t.who, fontSize = Type.m, fontWeight = FontWeight.Bold)
            // Long message text is cut to two lines with an ellipsis.
            Text(t.text, fontSize = Type.s, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

// Предложение обновления: «скачать» открывает ссылку, «позже» пропускает эту версию.
@Composable
private fun UpdateOffer(model: RodnyaViewModel, u: Pair<String, String>) {
    // u.first fills the hint text, and u.second is parsed as the URI for ACTION_VIEW.
    val ctx = LocalContext.current
    // Tapping outside calls dismissUpdate, the same as the later button. The download button does
    // not dismiss, so the dialog stays while model.update is set.
    AlertDialog(
        onDismissRequest = { model.dismissUpdate() },
        title = { Text(stringResource(R.string.update_title)) },
        text = { Text(stringResource(R.string.update_hint, u.first)) },
        confirmButton = {
            TextButton({ ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u.second))) }) {
                Text(stringResource(R.string.update_get))
            }
        },
        dismissButton = { TextButton({ model.dismissUpdate() }) { Text(stringResource(R.string.update_later)) } },
    )
}
