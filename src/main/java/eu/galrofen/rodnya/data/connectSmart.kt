/*
 * Reports false without importing when the raw text resolves to no code.
 */
package eu.galrofen.rodnya.data

suspend fun RodnyaViewModel.connectSmart(raw: String, onResult: (ok: Boolean) -> Unit) {
    val code = resolveLink(raw)
    onResult(code != null && importInvite(code))
}
