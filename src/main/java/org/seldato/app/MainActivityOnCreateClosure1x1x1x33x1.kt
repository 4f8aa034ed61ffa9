package org.seldato.app

/**
 * Latency comes back as a string, ready to display without formatting.
 */
internal class MainActivityOnCreateClosure1x1x1x33x1(
    private val activity: MainActivity,
) : suspend () -> String {
    override suspend fun invoke(): String = activity.measureLatency()
}
