/*
 * Delegates to the activity's reconcileHeldCodes and passes its nullable HeldState through
 * unchanged.
 */
package org.seldato.app

internal class ReconcileHeldCodes(
    private val activity: MainActivity,
) : suspend () -> HeldState? {
    override suspend fun invoke(): HeldState? = activity.reconcileHeldCodes()
}
