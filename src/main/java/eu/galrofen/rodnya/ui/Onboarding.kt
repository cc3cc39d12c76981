/*
 * Draws the two screens shown before the app is linked. The first is a two-step onboarding that
 * collects a nickname and reports it through onDone. The second is a joining screen that hands the
 * typed link or code to the view model. Both end with GoButton, a full-width 56 dp button whose
 * default label is the go string. Onboarding keeps its step and nickname in rememberSaveable.
 * Joining keeps busy and failed flags that only the connectSmart callback clears.
 */
package eu.galrofen.rodnya.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import eu.galrofen.rodnya.R
import eu.galrofen.rodnya.data.RodnyaViewModel

// Большая кнопка внизу экранов онбординга и подключения.
@Composable
internal fun GoButton(
    enabled: Boolean,
    onClick: () -> Unit,
    content: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.go), fontSize = Type.l, fontWeight = FontWeight.Bold)
    },
) = Button(onClick, Modifier.fillMaxWidth().height(56.dp), enabled = enabled, content = content)

// Шаг 0 — знакомство, шаг 1 — ник (от 3 символов).
@Composable
internal fun Onboarding(onDone: (String) -> Unit) {
    // Saveable, so a rotation on the nickname step does not send the user back to the intro.
    val step = rememberSaveable { mutableStateOf(0) }
    // Saveable too, so text typed before a configuration change is kept.
    val nick = rememberSaveable { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().systemBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    ) {
        // Step 0 shows the intro and any other value shows the nickname form; nothing here sets
        // the step back to 0.
        if (step.value == 0) {
            Text(stringResource(R.string.app_name), fontSize = Type.xxl, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.intro_tagline), fontSize = Type.body)
            Text(stringResource(R.string.no_phone_needed), fontSize = Type.s,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The intro button is always enabled and only advances the step. GoLabel gets the step
            // state object, not its value.
            GoButton(true, { step.value = 1 }) { GoLabel(step) }
        } else {
            Text(stringResource(R.string.nick_title), fontSize = Type.xl, fontWeight = FontWeight.Bold)
            OutlinedTextField(nick.value, { nick.value = it }, Modifier.fillMaxWidth(), singleLine = true,
                placeholder = { Text(stringResource(R.string.nick_hint)) })
            Text(stringResource(R.string.nick_rule), fontSize = Type.xs,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            // This branch has no button of its own; the nickname state and onDone are both handed
            // to GoOnboarding.
            GoOnboarding(onDone, nick)
        }
    }
}

// Подключение к семье: ссылка или код → connectSmart.
@Composable
internal fun Joining(model: RodnyaViewModel) {
    // The typed text is saveable, but busy and failed use plain remember and start as false again
    // after recreation.
    val value = rememberSaveable { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().systemBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    ) {
        Text(stringResource(R.string.connect_title), fontSize = Type.xl, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.connect_hint), fontSize = Type.s)
        // Any edit clears the error, so an old failure message never sits under new input.
        OutlinedTextField(value.value, { value.value = it; failed = false }, Modifier.fillMaxWidth(),
            placeholder = { Text(stringResource(R.string.connect_placeholder)) })
        // The progress text and the error can't show together in practice: a submit clears failed
        // and sets busy, and the callback clears busy before it sets failed.
        if (busy.value) Text(stringResource(R.string.connect_progress), fontSize = Type.s)
        if (failed) Text(stringResource(R.string.connect_error), color = MaterialTheme.colorScheme.error)
        // ConnectGoButton is disabled while busy or while the field is blank, so a second tap
        // during a request cannot start another connectSmart.
        ConnectGoButton(value, busy) {
            busy.value = true; failed = false
            // The callback always clears busy and shows the error only when ok is false. For
            // example, ok = true leaves failed false and no error text.
            model.connectSmart(value.value) { ok -> busy.value = false; failed = !ok }
        }
    }
}
