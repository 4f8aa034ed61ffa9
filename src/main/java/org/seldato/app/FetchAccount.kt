/*
 * Passes an account number to the activity's fetchAccount and returns its nullable AccountView.
 */
package org.seldato.app

internal class FetchAccount(
    private val activity: MainActivity,
) : suspend (String) -> AccountView? {
    override suspend fun invoke(number: String): AccountView? = activity.fetchAccount(number)
}
