/*
 * Delegates to the activity's fetchDeviceStatus and passes its nullable AccountView through
 * unchanged.
 */
package org.seldato.app

internal class FetchDeviceStatus(
    private val activity: MainActivity,
) : suspend () -> AccountView? {
    override suspend fun invoke(): AccountView? = activity.fetchDeviceStatus()
}
