package org.seldato.app

/**
 * Passes the entered account number to the activity's fetchAccount and returns its view.
 */
internal class MainActivityOnCreateClosure1x1x1x12x1(
    private val activity: MainActivity,
) : suspend (String) -> AccountView? {
    override suspend fun invoke(number: String): AccountView? = activity.fetchAccount(number)
}
