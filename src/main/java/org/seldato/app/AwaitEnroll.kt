package org.seldato.app

// Enrolls this device with the pasted token.
internal class AwaitEnroll(
    private val activity: MainActivity,
) : suspend (String) -> EnrollView? {
    /**
     * Suspends until enrollment finishes; the result depends only on the activity's awaitEnroll.
     */
    override suspend fun invoke(token: String): EnrollView? = activity.awaitEnroll(token)
}
