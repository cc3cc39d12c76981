/*
 * Labels the onboarding button by step: step 0 shows the next string, and any other value, such as
 * 1, shows the start string, in large bold type.
 */
package eu.galrofen.rodnya.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import eu.galrofen.rodnya.R

@Composable
internal fun RowScope.GoLabel(step: MutableState<Int>) = Text(
    stringResource(if (step.value == 0) R.string.next else R.string.start),
    fontSize = Type.l, fontWeight = FontWeight.Bold,
)
