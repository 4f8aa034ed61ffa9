/*
 * Suspend function object that forwards to the activity's addAnotherDevice and returns its
 * AddedView.
 */
package org.seldato.app

internal class AddAnotherDevice(
    private val activity: MainActivity,
) : suspend () -> AddedView {
    override suspend fun invoke(): AddedView = activity.addAnotherDevice()
}
