/*
 * Enables the go button once nick holds at least three characters, spaces counted, and hands it to
 * onDone.
 */
package eu.galrofen.rodnya.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun GoOnboarding(onDone: (String) -> Unit, nick: MutableState<String>) = GoButton(
    enabled = nick.value.length >= 3,
    onClick = { onDone(nick.value) },
)
