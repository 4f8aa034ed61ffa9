/*
 * Suspend function object that delegates to the activity's measureLatency and returns its String
 * result.
 */
package org.seldato.app

internal class MeasureLatency(
    private val activity: MainActivity,
) : suspend () -> String {
    override suspend fun invoke(): String = activity.measureLatency()
}
