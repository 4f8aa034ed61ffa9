package org.seldato.app

/**
 * The kinds of failure that the core names in its error messages; the core and the mapping below
 * share this one list.
 */
enum class CoreFailure(val kind: String) {
    INVALID_TOKEN("invalid token"),
    REDEEM_UNAVAILABLE("redeem unavailable"),
    STORE_FAILED("account store failed"),
    INVALID_ACCOUNT_NUMBER("invalid account number"),
    NO_TOP_UP("no top-up available"),
    DEVICE_LIMIT("device limit reached"),
    ACCOUNT_NOT_FOUND("account not found"),
    ;

    companion object {
        fun of(e: Throwable): CoreFailure? = entries.firstOrNull { e.message.orEmpty().contains(it.kind) }
    }
}

/** The message to show for a failed redeem. */
fun Throwable.redeemError(): String =
    when (CoreFailure.of(this)) {
        CoreFailure.INVALID_TOKEN -> s.errInvalidToken
        CoreFailure.REDEEM_UNAVAILABLE -> s.errRedeemUnavailable
        CoreFailure.STORE_FAILED -> s.errAccountStoreFailed
        else -> s.errNetworkNothingSaved
    }

/** The message to show for a failed add-device. */
fun Throwable.addDeviceError(): String =
    when (CoreFailure.of(this)) {
        CoreFailure.INVALID_ACCOUNT_NUMBER -> s.errInvalidAccountNumber
        CoreFailure.NO_TOP_UP -> s.errNoTopUpAvailable
        CoreFailure.DEVICE_LIMIT -> s.errDeviceLimitReached
        CoreFailure.ACCOUNT_NOT_FOUND -> s.errAccountNotFound
        else -> s.errNetwork
    }
