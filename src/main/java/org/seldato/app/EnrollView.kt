package org.seldato.app

/**
 * Plain value holder for the operator's answer on an enrollment token.
 */
data class EnrollView(val state: String, val reason: String, val used: Long, val max: Long, val deviceLimitReached: Boolean) {
    /** Approved or rejected: no longer pending. */
    val decided: Boolean get() = approved || state == "rejected"
    val approved: Boolean get() = state == "approved"
}
