package org.seldato.app

/**
 * Returns a plain string from removeThisDevice rather than a view type.
 */
internal class MainActivityOnCreateClosure1x1x1x17x1(
    private val activity: MainActivity,
) : suspend () -> String? {
    override suspend fun invoke(): String? = activity.removeThisDevice()
}
