/*
 * Back button for the top bar. A press calls onBack.
 */
package eu.galrofen.rodnya.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.LayoutDirection
import eu.galrofen.rodnya.R

// The back control.
@Composable
internal fun ChatScreenNavigationIcon(onBack: () -> Unit) {
    // The press is handed whole to onBack; nothing here changes navigation itself.
    IconButton(onClick = onBack) {
        // LTR-fixed: "back" points left in every locale.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            // An auto-mirrored arrow flips only under a right-to-left direction. The provider
            // above forces left-to-right, so the arrow keeps its left-pointing form in
            // right-to-left locales too.
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.back),
            )
        }
    }
}
