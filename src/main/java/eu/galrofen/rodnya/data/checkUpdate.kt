/*
 * Runs RelayHub.latestApp on the IO dispatcher and returns its nullable pair.
 */
package eu.galrofen.rodnya.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun checkUpdate(): Pair<String, String>? = withContext(Dispatchers.IO) { RelayHub.latestApp() }
