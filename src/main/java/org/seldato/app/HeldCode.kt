package org.seldato.app

/**
 * A code minted for another device: when it was minted (ms), whether the account has shown it,
 * and since when it has been missing from the account (ms, 0 = not missing).
 */
data class HeldCode(val token: String, val minted: Long, val confirmed: Boolean, val missingSince: Long)
