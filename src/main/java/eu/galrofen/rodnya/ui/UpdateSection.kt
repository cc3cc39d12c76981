/*
 * Renders the update card body from a RodnyaViewModel, reading appVersion, updateCheck and update
 * on each composition so the card follows the view model's state. The status line is chosen from
 * updateCheck. The button is chosen by whether update holds a found release as a pair of version
 * and link. With one, a filled button opens the link through an ACTION_VIEW intent; without one,
 * an outlined button asks the view model to check again. The Context given at construction is used
 * only to start that intent.
 */
package eu.galrofen.rodnya.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import eu.galrofen.rodnya.R
import eu.galrofen.rodnya.data.RodnyaViewModel

// Card content of the update section in the settings screen: installed
// version, update status, and either an install button for a found
// release or a button to check for updates now.
class UpdateSection(
    private val vm: RodnyaViewModel,
    private val ctx: Context,
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Download, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives this column the row width left after the icon and spacer, so long
            // texts wrap instead of pushing past the card edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.update_installed, vm.appVersion),
                    fontSize = Type.m,
                    fontWeight = FontWeight.SemiBold,
                )
                // Status line follows the updater state; when idle it shows
                // the found version, if any.
                val statusText = when (vm.updateCheck) {
                    RodnyaViewModel.UpdateCheck.CHECKING -> stringResource(R.string.update_checking)
                    RodnyaViewModel.UpdateCheck.LATEST -> stringResource(R.string.update_is_latest)
                    RodnyaViewModel.UpdateCheck.FAILED -> stringResource(R.string.update_check_failed)
                    // With no found release this yields an empty string, and the isNotEmpty check
                    // below then drops the status line entirely.
                    RodnyaViewModel.UpdateCheck.IDLE ->
                        vm.update?.let { stringResource(R.string.update_found, it.first) } ?: ""
                }
                if (statusText.isNotEmpty()) {
                    // Only the FAILED state uses the error colour; every other shown status uses
                    // the muted onSurfaceVariant colour.
                    Text(
                        statusText,
                        color = if (vm.updateCheck == RodnyaViewModel.UpdateCheck.FAILED)
                            MaterialTheme.colorScheme.error
                        else
                            MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = Type.xs,
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // Reading update once into a local lets the null check below make it non-null, and the
        // click lambda then captures that same pair.
        val u = vm.update
        if (u != null) {
            Button(
                onClick = { openUrl(ctx, u) },
                modifier = Modifier.fillMaxWidth().height(48.dp),
            ) { Text(stringResource(R.string.update_get)) }
        } else {
            OutlinedButton(
                onClick = { vm.checkUpdateNow() },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = vm.updateCheck != RodnyaViewModel.UpdateCheck.CHECKING,
            ) { Text(stringResource(R.string.update_check)) }
        }
    }
    }
    /**
     * The pair's second value is the link to open; its first is the version shown in the status
     * line.
     */
    private fun openUrl(context: Context, pair: Pair<String, String>) {
        // runCatching swallows any exception from startActivity, such as when no app can handle
        // the link, so the tap does nothing instead of crashing.
        runCatching {
            context.startActivity(
                android.content.Intent(android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse(pair.second))
            )
        }
    }
}
