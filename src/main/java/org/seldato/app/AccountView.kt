package org.seldato.app

/**
 * Plain value holder for a subscription as the operator reports it; -1 means unknown.
 */
data class AccountView(
    val ref: String,
    val state: String,
    val maxDevices: Long,
    val paidThroughUnix: Long,
    val entitled: Boolean,
    val devicesUsed: Long = -1L,
    val tokensPending: Long = -1L,
)
