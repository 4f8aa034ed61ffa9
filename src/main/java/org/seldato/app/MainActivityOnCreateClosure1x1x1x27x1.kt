package org.seldato.app

/**
 * Adds a device other than this one; compare the add-this-device closure.
 */
internal class MainActivityOnCreateClosure1x1x1x27x1(
    private val activity: MainActivity,
) : suspend () -> AddedView {
    override suspend fun invoke(): AddedView = activity.addAnotherDevice()
}
