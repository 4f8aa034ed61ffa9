/*
 * Passes a voucher code to the activity's redeemVoucher and returns the RedeemView it produces.
 */
package org.seldato.app

internal class RedeemVoucher(
    private val activity: MainActivity,
) : suspend (String) -> RedeemView {
    override suspend fun invoke(code: String): RedeemView = activity.redeemVoucher(code)
}
