/*
 * Lays out the settings tab as a scrolling column of cards, most of them under a coloured heading
 * made by Section. The profile, the call-stages switch and disconnect read or change the view
 * model directly. The theme, saver and update cards take content built by ThemeModeContent,
 * SaverModeContent and UpdateSection. The last crash report is read from CrashLog into local
 * state, so clearing it hides its card at once. Disconnecting goes through a confirmation dialog
 * before forgetInvite runs.
 */
package eu.galrofen.rodnya.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import eu.galrofen.rodnya.R
import eu.galrofen.rodnya.data.CrashLog
import eu.galrofen.rodnya.data.RodnyaViewModel

// Настройки: профиль, вид, экономия, этапы звонка, обновление, медиа, отчёт о падении, отключение.
@Composable
internal fun Settings(model: RodnyaViewModel) {
    val ctx = LocalContext.current
    // Read only when this enters composition, not on every recomposition. The card shows while
    // this is non-null.
    var crash by remember { mutableStateOf(CrashLog.last(ctx)) }
    // Controls the disconnect dialog; plain remember, so an open dialog closes on rotation.
    var confirm by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Section(R.string.profile) {
            Column(Modifier.padding(16.dp)) {
                Text(model.nick, fontSize = Type.l, fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.you_are_in_family), fontSize = Type.xs)
            }
        }
        // ThemeModeContent(model) returns the card content instead of drawing it, and Section
        // passes that into its Card.
        Section(R.string.appearance, ThemeModeContent(model))
        // The saver card has no section heading; its content is built the same way.
        Card(Modifier.fillMaxWidth(), content = SaverModeContent(model))
        Card(Modifier.fillMaxWidth()) {
            // Both the whole row and the switch call toggleCallStages, so a touch on either flips
            // showCallStages once.
            Row(Modifier.fillMaxWidth().clickable { model.toggleCallStages() }.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.show_stages), fontSize = Type.m, fontWeight = FontWeight.SemiBold)
                    Text(stringResource(R.string.show_stages_hint), fontSize = Type.xs)
                }
                Switch(model.showCallStages, { model.toggleCallStages() })
            }
        }
        // UpdateSection returns a ColumnScope content lambda, which is invoked here with the
        // card's own scope.
        Section(R.string.update_section) { UpdateSection(model, ctx)(this) }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                Text(stringResource(R.string.media_keep_title), fontSize = Type.m, fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.media_keep_hint), fontSize = Type.xs)
            }
        }
        // The crash section appears only while crash text exists.
        crash?.let { text ->
            Section(R.string.crash_title) {
                Column(Modifier.padding(16.dp)) {
                    Text(stringResource(R.string.crash_hint), fontSize = Type.xs)
                    Text(text, fontSize = Type.xs, fontFamily = FontFamily.Monospace)
                    // Clears the stored log and the local copy together. Clearing only the stored
                    // log would leave the card showing, because crash is not read again.
                    TextButton({ CrashLog.clear(ctx); crash = null }) { Text(stringResource(R.string.clear)) }
                }
            }
        }
        // Only opens the confirmation; nothing is disconnected by this tap.
        OutlinedButton({ confirm = true }, Modifier.fillMaxWidth(),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)) {
            Text(stringResource(R.string.disconnect))
        }
    }
    // The dialog sits outside the scrolling Column. Both buttons close it, and only the confirm
    // button calls forgetInvite.
    if (confirm) AlertDialog(
        onDismissRequest = { confirm = false },
        title = { Text(stringResource(R.string.disconnect_confirm_title)) },
        text = { Text(stringResource(R.string.disconnect_confirm_body)) },
        confirmButton = {
            TextButton({ confirm = false; model.forgetInvite() }) { Text(stringResource(R.string.disconnect_confirm_yes)) }
        },
        dismissButton = { TextButton({ confirm = false }) { Text(stringResource(R.string.cancel)) } },
    )
}

/**
 * Emits a heading Text and a Card as two separate children of the caller's column, so the column's
 * 8 dp spacing also falls between heading and card.
 */
@Composable
private fun Section(title: Int, content: @Composable ColumnScope.() -> Unit) {
    Text(stringResource(title), Modifier.padding(top = 8.dp), fontSize = Type.s,
        fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)
    Card(Modifier.fillMaxWidth(), content = content)
}
