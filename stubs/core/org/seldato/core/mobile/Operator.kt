// Stand-in: the operator (subscription and billing service) - SKELETON, to be written.
package org.seldato.core.mobile

/** The operator's own side, called by tests and tries only, never by the app. */
object Operator {
    /** A subscription code worth [days] of service for up to [maxDevices] devices. */
    fun issueVoucher(code: String, days: Long, maxDevices: Long): Unit = TODO()

    /** A release on the channel; versions below [minimumVersion] are no longer supported. */
    fun publishRelease(version: String, url: String, sha256: String, minimumVersion: String): Unit = TODO()
}
