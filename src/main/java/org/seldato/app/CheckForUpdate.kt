/*
 * Delegates to the activity's checkForUpdate and passes its nullable UpdateView through unchanged.
 */
package org.seldato.app

internal class CheckForUpdate(
    private val activity: MainActivity,
) : suspend () -> UpdateView? {
    override suspend fun invoke(): UpdateView? = activity.checkForUpdate()
}
