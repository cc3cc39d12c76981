package eu.galrofen.rodnya.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import eu.galrofen.rodnya.data.RodnyaViewModel

/** close IconButton */
internal class SearchClearIcon(private val vm: RodnyaViewModel) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // The clear button shows only while there is search text, and tapping it empties the
        // query, which hides the button again.
        if (vm.search.isNotEmpty()) {
            IconButton(
                { vm.search = "" }, null, false, null, null,
                `ComposableSingletons$ScreensKt`.INSTANCE.`getLambda_20$app_release`(),
                composer, 196608, 30,
            )
        }
    }
}
