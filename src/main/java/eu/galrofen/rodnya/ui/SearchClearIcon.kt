/*
 * Shows a close-icon button, described by the clear string, only while the view model's search
 * text is non-empty; tapping it resets the search to an empty string.
 */
package eu.galrofen.rodnya.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import eu.galrofen.rodnya.R
import eu.galrofen.rodnya.data.RodnyaViewModel

/** close IconButton */
@Composable
internal fun SearchClearIcon(vm: RodnyaViewModel) {
        if (vm.search.isNotEmpty()) {
            IconButton({ vm.search = "" }) { Icon(Icons.Filled.Close, stringResource(R.string.clear)) }
        }
}
