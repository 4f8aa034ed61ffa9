// Stand-in: the operator (subscription and billing service), its books kept in a file under the data dir.
package org.seldato.core.mobile

import java.util.Properties
import org.seldato.app.CoreFailure

/** The operator's own side: [issueVoucher] and [publishRelease] are called by tests and tries only, never by the app. */
object Operator {
    /** A subscription code worth [days] of service for up to [maxDevices] devices. */
    fun issueVoucher(code: String, days: Long, maxDevices: Long) {
        Mobile.books(null) { it["voucher.$code"] = "$days $maxDevices" }
    }

    /** A release on the channel; versions below [minimumVersion] are no longer supported. */
    fun publishRelease(version: String, url: String, sha256: String, minimumVersion: String) {
        Mobile.books(null) { it["release.$version"] = "$url\n$sha256\n$minimumVersion" }
    }

    private fun now(): Long = System.currentTimeMillis() / 1000

    private fun random(alphabet: String, length: Int): String =
        String(CharArray(length) { alphabet[Mobile.random.nextInt(alphabet.length)] })

    internal fun redeem(b: Properties, code: String, accountStore: SecureStore): Redemption {
        val held = runCatching { String(accountStore.load()).trim() }.getOrDefault("")
        if (held.isNotEmpty() && b.getProperty("redeemed.$code") == held) return Redemption(held, true)
        val (days, max) = b.getProperty("voucher.$code")?.split(" ") ?: fail(CoreFailure.INVALID_TOKEN.kind)
        var number: String
        do number = random("0123456789", 16) while (b.containsKey("account.$number"))
        try {
            accountStore.store(number.toByteArray())
        } catch (e: Exception) {
            fail("${CoreFailure.STORE_FAILED.kind}: ${e.message}")
        }
        b.remove("voucher.$code")
        b["redeemed.$code"] = number
        b["account.$number"] = "${random("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", 6)} ${now() + days.toLong() * 86400} $max"
        return Redemption(number, false)
    }

    /** The account [number]: malformed and unknown numbers fail apart. */
    internal fun account(b: Properties, number: String): Account {
        if (!number.matches(Regex("\\d{16}"))) fail(CoreFailure.INVALID_ACCOUNT_NUMBER.kind)
        val (ref, paid, max) = b.getProperty("account.$number")?.split(" ") ?: fail(CoreFailure.ACCOUNT_NOT_FOUND.kind)
        val state = when {
            now() < paid.toLong() -> "active"
            now() < paid.toLong() + 7 * 86400 -> "grace"
            else -> "expired"
        }
        return Account(ref, state, max.toLong(), paid.toLong())
    }

    internal fun devices(b: Properties, number: String): List<String> =
        b.getProperty("devices.$number").orEmpty().split(" ").filter { it.isNotEmpty() }

    /** The account's activation codes that are neither submitted nor expired. */
    internal fun unused(b: Properties, number: String): List<String> =
        b.stringPropertyNames().filter { it.startsWith("code.") }.map { it.removePrefix("code.") }.filter { token ->
            val (owner, expires) = b.getProperty("code.$token").split(" ")
            owner == number && !b.containsKey("sub.$token") && (expires == "0" || now() < expires.toLong())
        }

    /** The account whose devices include [key]. */
    internal fun holder(b: Properties, key: String): String =
        b.stringPropertyNames().filter { it.startsWith("devices.") }.map { it.removePrefix("devices.") }
            .firstOrNull { key in devices(b, it) } ?: fail("device not enrolled")

    internal fun mint(b: Properties, number: String, ttlSeconds: Long): String {
        val account = account(b, number)
        if (!account.entitled()) fail(CoreFailure.NO_TOP_UP.kind)
        if (devices(b, number).size + unused(b, number).size >= account.maxDevices) fail(CoreFailure.DEVICE_LIMIT.kind)
        var token: String
        do token = random("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 12) while (b.containsKey("code.$token"))
        b["code.$token"] = "$number ${if (ttlSeconds == 0L) 0 else now() + ttlSeconds}"
        return token
    }

    /** Takes a signed enrollment request for an unused activation code; the code then waits for a decision. */
    internal fun enroll(b: Properties, request: String) {
        val fields = request.lines().associate { it.substringBefore('=') to it.substringAfter('=') }
        val token = fields["token"].orEmpty()
        val key = fields["key"].orEmpty()
        if (!Mobile.verify(key, "$token\n$key", fields["sig"].orEmpty())) fail("signature does not verify")
        val number = b.getProperty("code.$token")?.substringBefore(' ')
        if (number == null || token !in unused(b, number)) fail(CoreFailure.INVALID_TOKEN.kind)
        b["sub.$token"] = key
    }

    /** The decision on a submitted code, made the first time it is asked for and the same ever after. */
    internal fun decide(b: Properties, token: String): Enrollment {
        val key = b.getProperty("sub.$token") ?: fail(CoreFailure.INVALID_TOKEN.kind)
        if (!b.containsKey("decision.$token")) {
            val number = b.getProperty("code.$token").substringBefore(' ')
            val account = account(b, number)
            val devices = devices(b, number)
            b["decision.$token"] = when {
                !account.entitled() -> "rejected\n${devices.size}\n${account.maxDevices}\n0\nthe subscription is ${account.state}"
                key !in devices && devices.size >= account.maxDevices ->
                    "rejected\n${devices.size}\n${account.maxDevices}\n1\nall device slots are in use"
                else -> {
                    val now = if (key in devices) devices else devices + key
                    b["devices.$number"] = now.joinToString(" ")
                    "approved\n${now.size}\n${account.maxDevices}\n0\n"
                }
            }
        }
        val (state, used, max, limit, reason) = b.getProperty("decision.$token").split("\n")
        return Enrollment(state, reason, used.toLong(), max.toLong(), limit == "1")
    }
}
