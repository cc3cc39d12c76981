/*
 * Maps the current lifecycle owner's resume and pause events to the two callbacks and ignores all
 * other events. The effect is keyed on the owner and both lambdas, so passing new lambdas on
 * recomposition removes the old observer and registers a fresh one.
 */
package eu.galrofen.rodnya.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

// The observer is removed from the owner's lifecycle when the effect leaves composition.
@Composable
internal fun LifecycleObserver(onForeground: () -> Unit, onBackground: () -> Unit) {
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, onForeground, onBackground) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> onForeground()
                Lifecycle.Event.ON_PAUSE -> onBackground()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
}
