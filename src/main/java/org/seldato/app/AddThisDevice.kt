/*
 * Suspend function object that forwards to the activity's addThisDevice and returns its AddedView.
 */
package org.seldato.app

internal class AddThisDevice(
    private val activity: MainActivity,
) : suspend () -> AddedView {
    override suspend fun invoke(): AddedView = activity.addThisDevice()
}
