/*
 * Delegates to the activity's removeThisDevice and returns its nullable String result unchanged.
 */
package org.seldato.app

internal class RemoveThisDevice(
    private val activity: MainActivity,
) : suspend () -> String? {
    override suspend fun invoke(): String? = activity.removeThisDevice()
}
