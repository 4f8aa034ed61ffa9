package org.seldato.app

/**
 * Hands the entered voucher code to the activity's redeemVoucher and returns its outcome.
 */
internal class MainActivityOnCreateClosure1x1x1x14x1(
    private val activity: MainActivity,
) : suspend (String) -> RedeemView {
    override suspend fun invoke(code: String): RedeemView = activity.redeemVoucher(code)
}
