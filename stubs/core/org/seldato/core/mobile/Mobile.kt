// Stand-in: replaces the core library (org.seldato.core.mobile): device key, operator calls and tunnel.
package org.seldato.core.mobile

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import org.seldato.app.CoreFailure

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

/** A failure whose message names its kind (one of [CoreFailure]'s, or a plain reason). */
internal class CoreException(message: String) : Exception(message)

internal fun fail(kind: String): Nothing = throw CoreException(kind)

internal class Server(val country: String, val host: String, val port: Int, val transport: String)

/** The `[[server]]` tables of a TOML config; other tables and lines are skipped. */
internal fun servers(config: String): List<Server> {
    val tables = mutableListOf<MutableMap<String, String>>()
    var current: MutableMap<String, String>? = null
    for (raw in config.lines()) {
        val line = raw.substringBefore('#').trim()
        when {
            line == "[[server]]" -> current = mutableMapOf<String, String>().also { tables += it }
            line.startsWith("[") -> current = null
            '=' in line -> current?.put(line.substringBefore('=').trim(), line.substringAfter('=').trim().removeSurrounding("\""))
        }
    }
    return tables.mapNotNull { t ->
        val port = t["port"]?.toIntOrNull() ?: return@mapNotNull null
        Server(t["country"] ?: return@mapNotNull null, t["host"] ?: return@mapNotNull null, port, t["transport"] ?: "")
    }
}

class Tunnel internal constructor(private val servers: List<Server>, private val callback: Callback) {
    private val measured = ConcurrentHashMap<String, Long>()
    @Volatile private var measuring: Thread? = null
    @Volatile private var socket: Socket? = null
    @Volatile private var live = false
    @Volatile private var transport = "auto"
    @Volatile private var country = ""
    @Volatile private var active = arrayOf("", "")

    fun countries(): String = servers.map { it.country }.distinct().joinToString("\n")

    fun measureLatency() {
        measuring?.interrupt()
        measuring = Thread {
            for (s in servers) {
                if (Thread.currentThread().isInterrupted) break
                val ms = timeConnect(s)
                measured.merge(s.country, ms) { a, b -> if (a < 0 || (b in 0 until a)) b else a }
            }
        }.apply { isDaemon = true; start() }
    }

    fun latencies(): String =
        servers.map { it.country }.distinct().mapNotNull { c -> measured[c]?.let { "$c $it" } }.joinToString("\n")

    @Synchronized
    fun close() {
        measuring?.interrupt()
        drop()
        live = false
        callback.onState("disconnected", "")
    }

    /** Blocking: connects with [transport] ("auto" or a named one) and [country] ("" = automatic). */
    @Synchronized
    fun connect(transport: String, country: String) {
        this.transport = transport
        this.country = country
        drop()
        live = true
        callback.onState("connecting", "")
        for (s in servers.filter { (transport == "auto" || it.transport == transport) && (country == "" || it.country == country) }) {
            val sock = Socket()
            try {
                sock.connect(InetSocketAddress(s.host, s.port), 2000)
            } catch (e: Exception) {
                sock.close()
                continue
            }
            socket = sock
            val fd = runCatching { callback.establish("10.77.0.2", "10.77.0.1", "10.77.0.1", 1280L) }.getOrDefault(-1L)
            if (fd < 0) return failed("the system refused the VPN interface")
            active = arrayOf(s.transport, s.country)
            callback.onState("connected", "${s.country} · ${s.host}:${s.port} · ${s.transport}")
            return
        }
        failed("no server answers for ${country.ifEmpty { "any country" }} over $transport")
    }

    @Synchronized
    fun setTransport(transport: String) = switch(transport, country)

    @Synchronized
    fun setCountry(country: String) = switch(transport, country)

    fun activeTransport(): String = active[0]

    fun activeCountry(): String = active[1]

    private fun switch(transport: String, country: String) {
        this.transport = transport
        this.country = country
        if (!live) return
        callback.onState("reconnecting", "")
        drop()
        connect(transport, country)
    }

    private fun failed(reason: String) {
        drop()
        live = false
        callback.onState("error", reason)
    }

    private fun drop() {
        runCatching { socket?.close() }
        socket = null
        active = arrayOf("", "")
    }

    private fun timeConnect(s: Server): Long =
        try {
            Socket().use {
                val start = System.nanoTime()
                it.connect(InetSocketAddress(s.host, s.port), 1500)
                (System.nanoTime() - start) / 1_000_000
            }
        } catch (e: Exception) {
            -1L
        }
}

object Mobile {
    @Volatile private var dataDir: String? = null

    fun setDataDir(dir: String) {
        dataDir = dir
    }

    /** The operator's books: one properties file under the data dir, read fresh each call. */
    internal fun <T> books(config: String?, change: (Properties) -> T): T {
        if (config != null && config.isBlank()) fail("no server settings")
        val file = File(dataDir ?: fail("no data dir"), "operator.properties")
        synchronized(this) {
            val books = Properties()
            if (file.exists()) file.reader().use { books.load(it) }
            val before = books.clone()
            val result = change(books)
            if (books != before) file.writer().use { books.store(it, "operator stand-in books") }
            return result
        }
    }

    fun devicePublicKey(store: SecureStore): String = keys(store)[0]

    fun enrollmentRequest(store: SecureStore, token: String): String {
        val (pub, priv) = keys(store)
        val signer = Signature.getInstance("Ed25519")
        signer.initSign(KeyFactory.getInstance("Ed25519").generatePrivate(PKCS8EncodedKeySpec(priv.unhex())))
        signer.update("$token\n$pub".toByteArray())
        return "token=$token\nkey=$pub\nsig=${signer.sign().hex()}"
    }

    fun submitEnrollment(config: String, store: SecureStore, token: String) {
        val request = enrollmentRequest(store, token)
        books(config) { Operator.enroll(it, request) }
    }

    fun awaitEnrollment(config: String, token: String, seconds: Long): Enrollment =
        books(config) { Operator.decide(it, token) }

    fun redeemVoucher(config: String, code: String, accountStore: SecureStore): Redemption =
        books(config) { Operator.redeem(it, code, accountStore) }

    fun fetchAccount(config: String, number: String): Account =
        books(config) { Operator.account(it, number) }

    fun addDevice(config: String, number: String, ttlSeconds: Long): DeviceCode =
        books(config) { DeviceCode(Operator.mint(it, number, ttlSeconds)) }

    fun registeredTokens(config: String, number: String, tokens: String): String =
        books(config) { b ->
            Operator.account(b, number)
            tokens.lines().map { it.trim() }.filter { it in Operator.unused(b, number) }.joinToString("\n")
        }

    fun fetchDeviceStatus(config: String, store: SecureStore): DeviceStatus {
        val key = devicePublicKey(store)
        return books(config) { b ->
            val number = Operator.holder(b, key)
            val a = Operator.account(b, number)
            DeviceStatus(a.ref, a.state, a.maxDevices, a.paidThroughUnix, Operator.devices(b, number).size.toLong(), Operator.unused(b, number).size.toLong())
        }
    }

    fun removeThisDevice(config: String, store: SecureStore) {
        val key = devicePublicKey(store)
        books(config) { b ->
            val number = Operator.holder(b, key)
            b["devices.$number"] = (Operator.devices(b, number) - key).joinToString(" ")
        }
    }

    fun checkForUpdate(config: String, currentVersion: String): Update =
        books(config) { b ->
            val newest = b.stringPropertyNames().filter { it.startsWith("release.") }.map { it.removePrefix("release.") }
                .maxWithOrNull(::compareVersions)
            val (url, sha, minimum) = newest?.let { b.getProperty("release.$it").split("\n") } ?: listOf(null, null, null)
            Update(
                newest != null && compareVersions(newest, currentVersion) > 0,
                minimum != null && compareVersions(currentVersion, minimum) < 0,
                newest, url, sha,
            )
        }

    fun newTunnel(config: String, store: SecureStore, callback: Callback): Tunnel {
        if (config.isBlank()) fail("no server settings")
        return Tunnel(servers(config), callback)
    }

    /** This device's Ed25519 key pair as hex (X.509 public, PKCS#8 private), made and stored on first use. */
    private fun keys(store: SecureStore): List<String> {
        val held = String(store.load()).split(" ")
        if (held.size == 2) return held
        val pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        val made = listOf(pair.public.encoded.hex(), pair.private.encoded.hex())
        store.store(made.joinToString(" ").toByteArray())
        return made
    }

    internal fun verify(key: String, text: String, sig: String): Boolean =
        runCatching {
            val verifier = Signature.getInstance("Ed25519")
            verifier.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(key.unhex())))
            verifier.update(text.toByteArray())
            verifier.verify(sig.unhex())
        }.getOrDefault(false)

    private fun compareVersions(a: String, b: String): Int {
        val x = a.split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    internal val random = SecureRandom()

    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

    private fun String.unhex(): ByteArray = chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
