/*
 * A callable wrapper; invoking it asks the view model to dismiss the photo.
 */
package eu.galrofen.rodnya.ui

import eu.galrofen.rodnya.data.RodnyaViewModel

internal class ChatScreenDismissPhoto(private val vm: RodnyaViewModel) : Function0<Unit> {
    override fun invoke() { vm.dismissPhoto() }
}
