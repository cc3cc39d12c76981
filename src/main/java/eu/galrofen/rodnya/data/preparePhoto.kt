/*
 * Passes the application context and picked URI to Photos.prepare, returning its nullable result.
 */
package eu.galrofen.rodnya.data

import android.net.Uri

suspend fun RodnyaViewModel.preparePhoto(uri: Uri): String? =
        Photos.prepare(getApplication(), uri)
