package eu.galrofen.rodnya.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// «Подключить» неактивна, пока поле пустое или идёт отправка.
@Composable
internal fun ConnectGoButton(
    value: MutableState<String>,
    busy: MutableState<Boolean>,
    submit: () -> Unit,
) = GoButton(enabled = value.value.isNotBlank() && !busy.value, onClick = { submit() })
