/*
 * Builds a lambda for a settings card that lists three theme choices as rows with radio buttons.
 * Each choice pairs a label string with an integer mode that is passed to setTheme. A row shows as
 * selected when model.themeMode equals its integer, so the view model holds the choice.
 */
package eu.galrofen.rodnya.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import eu.galrofen.rodnya.R
import eu.galrofen.rodnya.data.RodnyaViewModel

/** Settings card content: pick system / light / dark theme. */
fun ThemeModeContent(model: RodnyaViewModel): @Composable ColumnScope.() -> Unit = {
    Column(Modifier.padding(8.dp)) {
        // List order sets the on-screen order, and these integers must match what themeMode holds:
        // dark shows as selected only when themeMode is 2.
        listOf(
            R.string.theme_system to 0,
            R.string.theme_light to 1,
            R.string.theme_dark to 2,
        ).forEach { (labelRes, mode) ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { model.setTheme(mode) }
                    .padding(horizontal = 8.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(labelRes),
                    fontSize = Type.m,
                    modifier = Modifier.weight(1f),
                )
                // The row click and the radio click make the same setTheme call, so tapping
                // anywhere in the row picks that mode.
                RadioButton(selected = model.themeMode == mode, onClick = { model.setTheme(mode) })
            }
        }
    }
}
