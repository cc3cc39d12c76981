/*
 * Builds a lambda that a settings card runs inside its column, drawing one row for the data saver
 * setting. The switch reads model.saver for its state, and both the row and the switch call
 * toggleSaver, so the view model holds the value and this row only shows it.
 */
package eu.galrofen.rodnya.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import eu.galrofen.rodnya.R
import eu.galrofen.rodnya.data.RodnyaViewModel

/** Settings card content: data saver toggle. */
fun SaverModeContent(model: RodnyaViewModel): @Composable ColumnScope.() -> Unit = {
    Row(
        Modifier.fillMaxWidth().clickable { model.toggleSaver() }.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The null content description keeps screen readers from announcing the icon; the text
        // beside it carries the meaning.
        Icon(Icons.Filled.Wifi, null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the two texts all the width left after the icon and switch, which
        // pushes the switch to the row's end.
        Column(Modifier.weight(1f)) {
            Text(stringResource(R.string.saver_mode), fontSize = Type.m, fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.saver_hint), fontSize = Type.xs, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The new value from onCheckedChange is ignored and toggleSaver is called instead, so the
        // switch only changes when model.saver changes.
        Switch(checked = model.saver, onCheckedChange = { model.toggleSaver() })
    }
}
