/*
 * Runs RelayHub.latestApp on the IO dispatcher, the same lookup as checkUpdate.
 */
package eu.galrofen.rodnya.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun checkUpdateNow(): Pair<String, String>? = withContext(Dispatchers.IO) { RelayHub.latestApp() }
