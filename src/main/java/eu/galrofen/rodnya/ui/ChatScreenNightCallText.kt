/*
 * Body text of the night warning. It fills night_call_body with the peer's name and the night time
 * stored in nightAt.
 */
package eu.galrofen.rodnya.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import eu.galrofen.rodnya.R

@Composable
internal fun ChatScreenNightCallText(who: String, nightAt: MutableState<String>) {
    Text(
        stringResource(R.string.night_call_body, who, nightAt.value),
        fontSize = Type.m,
    )
}
