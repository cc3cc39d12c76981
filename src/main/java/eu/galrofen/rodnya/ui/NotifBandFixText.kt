/*
 * Shows the notif_off_fix string in bold, using the warning foreground of the Tokens passed in,
 * and as a RowScope extension it is called inside a Row.
 */
package eu.galrofen.rodnya.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import eu.galrofen.rodnya.R

@Composable
internal fun RowScope.NotifBandFixText(tk: Tokens) =
    Text(stringResource(R.string.notif_off_fix), color = tk.warnFg, fontWeight = FontWeight.Bold)
