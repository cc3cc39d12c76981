package eu.galrofen.rodnya.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Resolves a pasted link or code into an invite on the IO dispatcher. */
suspend fun RodnyaViewModel.resolveLink(raw: String): String? =
    withContext(Dispatchers.IO) { resolveCode(raw) }
