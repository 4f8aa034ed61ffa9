// Stand-in: replaces the core library (org.seldato.core.mobile) - SKELETON, to be written.
package org.seldato.core.mobile

class Enrollment(val state: String, val reason: String, val used: Long, val max: Long, private val limit: Boolean) {
    fun deviceLimitReached(): Boolean = limit
}

class Redemption(val number: String, val retried: Boolean)

class Account(val ref: String, val state: String, val maxDevices: Long, val paidThroughUnix: Long) {
    fun entitled(): Boolean = state == "active" || state == "grace"
}

class DeviceCode(val token: String)

class DeviceStatus(
    val ref: String,
    val state: String,
    val maxDevices: Long,
    val paidThroughUnix: Long,
    val devicesUsed: Long,
    val tokensPending: Long,
) {
    fun entitled(): Boolean = state == "active" || state == "grace"
}

class Update(val available: Boolean, val unsupported: Boolean, val version: String?, private val url: String?, val sha256: String?) {
    fun getURL(): String? = url
}

class Tunnel {
    fun countries(): String = TODO()
    fun measureLatency(): Unit = TODO()
    fun latencies(): String = TODO()
    fun close(): Unit = TODO()
    /** Blocking: connects with [transport] ("auto" or a named one) and [country] ("" = automatic). */
    fun connect(transport: String, country: String): Unit = TODO()
    fun setTransport(transport: String): Unit = TODO()
    fun setCountry(country: String): Unit = TODO()
    fun activeTransport(): String = TODO()
    fun activeCountry(): String = TODO()
}

object Mobile {
    fun setDataDir(dir: String): Unit = TODO()
    fun devicePublicKey(store: SecureStore): String = TODO()
    fun enrollmentRequest(store: SecureStore, token: String): String = TODO()
    fun submitEnrollment(config: String, store: SecureStore, token: String): Unit = TODO()
    fun awaitEnrollment(config: String, token: String, seconds: Long): Enrollment = TODO()
    fun redeemVoucher(config: String, code: String, accountStore: SecureStore): Redemption = TODO()
    fun fetchAccount(config: String, number: String): Account = TODO()
    fun addDevice(config: String, number: String, ttlSeconds: Long): DeviceCode = TODO()
    fun registeredTokens(config: String, number: String, tokens: String): String = TODO()
    fun fetchDeviceStatus(config: String, store: SecureStore): DeviceStatus = TODO()
    fun removeThisDevice(config: String, store: SecureStore): Unit = TODO()
    fun checkForUpdate(config: String, currentVersion: String): Update = TODO()
    fun newTunnel(config: String, store: SecureStore, callback: Callback): Tunnel = TODO()
}
