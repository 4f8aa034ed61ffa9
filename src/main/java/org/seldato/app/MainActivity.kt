package org.seldato.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Base64

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.seldato.core.mobile.Mobile

class MainActivity : ComponentActivity() {
    private val consent =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) startVpn()
        }

    private fun askForNotifications() {
        // Android 13+ only, and only while the permission is not yet granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        notifyPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    // True when status notifications cannot reach the user, whether refused at the prompt or
    // muted in settings.
    val notificationsBlocked = mutableStateOf(false)

    // Number of apps excluded from the tunnel.
    val excludedCount = mutableStateOf(0)

    // A config that a link carried, waiting for the user to import or refuse it.
    val linkedConfig = mutableStateOf<String?>(null)

    private val notifyPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            notificationsBlocked.value = !it && notificationsUnavailable()
        }

    /** Whether tunnel status can reach the user at all, without asking. */
    private fun notificationsUnavailable(): Boolean {
        val manager = getSystemService(NotificationManager::class.java) ?: return false
        if (!manager.areNotificationsEnabled()) return true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = manager.getNotificationChannel("vpn-status") ?: return false
            return channel.importance == NotificationManager.IMPORTANCE_NONE
        }
        return false
    }

    /**
     * Opens this app's notification settings directly when the platform can, and the generic app
     * page where it cannot.
     */
    fun openNotificationSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val targeted =
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            if (targeted.resolveActivity(packageManager) != null) {
                startActivity(targeted)
                return
            }
        }
        val generic =
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.fromParts("package", packageName, null))
        runCatching { startActivity(generic) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Mobile.setDataDir(filesDir.absolutePath)
        handleDeepLink(intent)
        SeldaToService.ensureChannel(this) // register the channel before any notification
        notificationsBlocked.value = notificationsUnavailable()
        askForNotifications()
        Lang.load(this)
        excludedCount.value = ExcludedApps.load(this).size
        // The last cached subscription - shown before a fresh status arrives.
        TunnelState.setDeviceStatus(loadCachedSubscription())
        TunnelState.setTransport(loadTransport())
        TunnelState.setCountry(loadCountry())
        setContent { SeldaToTheme { MainContent(this@MainActivity) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A link arriving on a running task reaches only here; the screen is rebuilt when it
        // holds a config.
        setIntent(intent)
        if (handleDeepLink(intent)) recreate()
    }

    override fun onResume() {
        super.onResume()
        // Re-read: the user may have just changed it in the system settings page.
        notificationsBlocked.value = notificationsUnavailable()
    }

    /** This device's public key, or "" when it cannot be read. */
    fun devicePubkey(): String =
        runCatching { Mobile.devicePublicKey(KeystoreSecureStore(this)) }.getOrDefault("")

    /**
     * Submits an enrollment token. Returns null on success; otherwise the enrollment request for
     * this device, or "" when even that cannot be built.
     */
    fun submitEnroll(token: String): String? {
        val store = KeystoreSecureStore(this)
        val trimmed = token.trim()
        return try {
            Mobile.submitEnrollment(loadConfig(), store, trimmed)
            // Remembered so the outcome can still be polled after the user leaves this screen.
            prefs().edit()
                .putBoolean("enroll_submitted", true)
                .putString("enroll_pending_token", trimmed)
                .apply()
            null
        } catch (e: Exception) {
            runCatching { Mobile.enrollmentRequest(store, trimmed) }.getOrDefault("")
        }
    }

    /**
     * One status poll: sends the code and returns the operator's current answer. `null` when the
     * network could not answer.
     */
    suspend fun awaitEnroll(token: String): EnrollView? =
        withContext(Dispatchers.IO) {
            try {
                val d = Mobile.awaitEnrollment(loadConfig(), token, 60L)
                val view = EnrollView(d.state, d.reason, d.used, d.max, d.deviceLimitReached())
                // A decided state is terminal, so the pending code is no longer needed.
                if (view.decided) prefs().edit().remove("enroll_pending_token").apply()
                // Approved again: this device no longer counts as removed by the user.
                if (view.approved) prefs().edit().remove("self_removed").apply()
                view
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                null
            }
        }

    /** Forgets the submission after the user is admitted, or backs out. */
    fun forgetEnrollment() {
        prefs().edit()
            .putBoolean("enroll_submitted", false)
            .remove("enroll_pending_token")
            .apply()
    }

    /** A read-only single-account query; `null` when the network could not answer. */
    suspend fun fetchAccount(number: String): AccountView? =
        withContext(Dispatchers.IO) {
            try {
                val a = Mobile.fetchAccount(loadConfig(), number)
                AccountView(a.ref, a.state, a.maxDevices, a.paidThroughUnix, a.entitled())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                null
            }
        }

    /** Trades a voucher for credit; `number` is set on success, `error` otherwise. */
    suspend fun redeemVoucher(code: String): RedeemView =
        withContext(Dispatchers.IO) {
            try {
                val r = Mobile.redeemVoucher(loadConfig(), code, accountStore())
                RedeemView(r.number, r.retried, "")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                android.util.Log.i("SeldaTo", "redeem failed: ${e.message}")
                RedeemView("", false, e.redeemError())
            }
        }

    /** Mints + enrolls a code for a device the user signed in on. */
    suspend fun addThisDevice(): AddedView =
        withContext(Dispatchers.IO) {
            val number = loadAccountNumber()
            if (number.isBlank()) return@withContext AddedView("", s.errAccountNotOnDevice)
            try {
                // A code valid for one day (86400 seconds).
                val device = Mobile.addDevice(loadConfig(), number, 86400L)
                if (submitEnroll(device.token) == null) {
                    AddedView(device.token, "")
                } else {
                    AddedView("", s.errSignedRequestFailed)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                android.util.Log.i("SeldaTo", "add this device failed: ${e.message}")
                AddedView("", e.addDeviceError())
            }
        }

    /**
     * Mints a code to be redeemed on another device, held until it is seen used.
     *
     * While codes are already held, they are shown instead of minting another; see
     * [reconcileHeldCodes] for when a held code is retired.
     */
    suspend fun addAnotherDevice(): AddedView =
        withContext(Dispatchers.IO) {
            val number = loadAccountNumber()
            if (number.isBlank()) return@withContext AddedView("", s.errAccountNumberRequired)

            val held = loadHeldCodes()
            if (held.isNotEmpty()) {
                val state = reconcileHeldCodes()
                if (state == null) {
                    // The account could not be read: fall back to the held codes, showing the
                    // confirmed ones whenever any held code is known to be real.
                    if (held.any { it.confirmed || it.minted > 0L }) {
                        val tokens = held.filter { it.confirmed }.map { it.token }
                        return@withContext AddedView(tokens.firstOrNull().orEmpty(), "", tokens)
                    }
                } else if (state.live.isNotEmpty() || state.waiting > 0) {
                    return@withContext AddedView(state.live.firstOrNull().orEmpty(), "", state.live)
                }
                // Nothing held worth showing: mint a fresh code below.
            }
            try {
                val device = Mobile.addDevice(loadConfig(), number, 0L)
                // The minted token is recorded locally before anything else.
                if (device.token.isNotBlank()) saveHeldCodes(listOf(HeldCode(device.token, System.currentTimeMillis(), false, 0L)))
                AddedView("", "", emptyList())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                android.util.Log.i("SeldaTo", "add device failed: ${e.message}")
                AddedView("", e.addDeviceError())
            }
        }

    // ---- Unused gift codes --------------------------------------------------------------
    //
    // Codes minted for another device are kept in an encrypted store, one per line as
    // "<token> <minted ms> <confirmed 0|1> <missingSince ms>", until the account shows them used.

    private fun pendingCodesStore(): KeystoreSecureStore =
        KeystoreSecureStore(this, "pending_codes")

    private fun saveHeldCodes(codes: List<HeldCode>) {
        runCatching {
            if (codes.isEmpty()) pendingCodesStore().store(ByteArray(0))
            else {
                val text = codes.joinToString("\n") { "${it.token} ${it.minted} ${if (it.confirmed) 1 else 0} ${it.missingSince}" }
                pendingCodesStore().store(text.toByteArray())
            }
        }
    }

    private fun loadHeldCodes(): List<HeldCode> =
        runCatching {
            String(pendingCodesStore().load())
                .split("\n")
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .map { line ->
                    val f = line.split(" ")
                    // Missing or unreadable fields read as 0 / unconfirmed.
                    HeldCode(f[0], f.getOrNull(1)?.toLongOrNull() ?: 0L, f.getOrNull(2) == "1", f.getOrNull(3)?.toLongOrNull() ?: 0L)
                }
        }.getOrDefault(emptyList())

    /**
     * The held set, without touching the network. [reconcileHeldCodes] is where a code gets
     * decided.
     */
    fun heldFromStore(): HeldState = HeldState.of(loadHeldCodes(), false)

    /**
     * Checks the held codes against the account and retires the ones it shows as used.
     * Returns null when the account could not be read - never an empty answer in its place.
     */
    suspend fun reconcileHeldCodes(): HeldState? =
        withContext(Dispatchers.IO) {
            val held = loadHeldCodes()
            if (held.isEmpty()) return@withContext HeldState.of(emptyList(), false)
            val number = loadAccountNumber()
            if (number.isBlank()) return@withContext null

            // Which of the held tokens are still on the account, asked about by token.
            val published: Set<String>? =
                try {
                    Mobile.registeredTokens(loadConfig(), number, held.joinToString("\n") { it.token })
                        .split("\n")
                        .filter { it.isNotBlank() }
                        .toSet()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    android.util.Log.i("SeldaTo", "confirm tokens failed: ${e.message}")
                    null
                }
            if (published == null) return@withContext null

            val now = System.currentTimeMillis()
            var abandoned = false
            val kept =
                held.mapNotNull { h ->
                    when {
                        // Present: confirmed, and the absence clock is reset.
                        h.token in published -> h.copy(confirmed = true, missingSince = 0L)
                        else -> {
                            val since = if (h.missingSince == 0L) now else h.missingSince
                            when {
                                // Absent for less than ten minutes: kept, remembering since when.
                                now - since < 600_000L -> h.copy(missingSince = since)
                                // Never seen on the account: dropped half an hour after minting.
                                !h.confirmed && h.minted != 0L -> {
                                    if (now - h.minted >= 1_800_000L) {
                                        abandoned = true
                                        null
                                    } else h.copy(missingSince = since)
                                }
                                // Seen and now gone long enough, or never dated: retired.
                                else -> null
                            }
                        }
                    }
                }
            if (kept != held) saveHeldCodes(kept)
            HeldState.of(kept, abandoned)
        }

    /** The update verdict for the version this build is, or `null` when the release channel
     *  could not be reached - "unknown" is not "current". */
    suspend fun checkForUpdate(): UpdateView? =
        withContext(Dispatchers.IO) {
            try {
                val u = Mobile.checkForUpdate(loadConfig(), "0.1.19")
                UpdateView(u.available, u.unsupported, u.version ?: "", u.getURL() ?: "", u.sha256 ?: "")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                android.util.Log.i("SeldaTo", "update check unavailable: ${e.message}")
                null
            }
        }

    /**
     * Removes this device from its account.
     *
     * Returns null on success, or an error message fit to show.
     */
    suspend fun removeThisDevice(): String? =
        withContext(Dispatchers.IO) {
            try {
                Mobile.removeThisDevice(loadConfig(), KeystoreSecureStore(this@MainActivity))
                // Remembered: the user chose to drop this device.
                prefs().edit().putBoolean("self_removed", true).apply()
                null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                android.util.Log.i("SeldaTo", "remove this device failed: ${e.message}")
                s.errRequestFailed
            }
        }

    /** This device's own subscription, in this device's own terms; `null` when the call failed. */
    suspend fun fetchDeviceStatus(): AccountView? =
        withContext(Dispatchers.IO) {
            try {
                val d = Mobile.fetchDeviceStatus(loadConfig(), KeystoreSecureStore(this@MainActivity))
                val v = AccountView(d.ref, d.state, d.maxDevices, d.paidThroughUnix, d.entitled(), d.devicesUsed, d.tokensPending)
                saveCachedSubscription(v)
                v
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                android.util.Log.i("SeldaTo", "device status unavailable: ${e.message}")
                null
            }
        }

    private fun subscriptionStore(): KeystoreSecureStore =
        KeystoreSecureStore(this, "subscription")

    private fun saveCachedSubscription(a: AccountView) {
        runCatching {
            val line = listOf(a.ref, a.state, a.maxDevices, a.paidThroughUnix, a.devicesUsed, a.tokensPending).joinToString("\u001F")
            subscriptionStore().store(line.toByteArray())
        }
    }

    private fun loadCachedSubscription(): AccountView? =
        runCatching {
            val raw = String(subscriptionStore().load())
            val f = raw.split("\u001F")
            require(raw.isNotBlank() && f.size >= 5)
            AccountView(f[0], f[1], f[2].toLong(), f[3].toLong(), f[1] == "active" || f[1] == "grace", f[4].toLong(), f.getOrNull(5)?.toLongOrNull() ?: -1L)
        }.getOrNull()

    /**
     * Opens a separate tunnel to refresh the country list and sample latencies for about five
     * seconds. Returns the last latencies read, or "" on failure.
     */
    suspend fun measureLatency(): String =
        withContext(Dispatchers.IO) {
            val under: org.seldato.core.mobile.Tunnel =
                try {
                    Mobile.newTunnel(loadConfig(), KeystoreSecureStore(this@MainActivity), NoopCallback)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    return@withContext ""
                }
            val best: String? =
                try {
                    under.countries().split("\n").map { it.trim() }.filter { it.isNotEmpty() }
                        .also { TunnelState.setCountries(it) }
                    under.measureLatency()
                    // Read ten times, half a second apart, as answers come in.
                    var last: String? = ""
                    repeat(10) { delay(500); last = under.latencies() }
                    last
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    null
                } finally {
                    runCatching { under.close() }
                }
            return@withContext best ?: ""
        }

    /** Opens the system VPN settings, or the main settings page where there is none. */
    fun openVpnSettings() {
        val direct = Intent("android.net.vpn.SETTINGS")
        if (direct.resolveActivity(packageManager) != null) startActivity(direct) else runCatching { startActivity(Intent(Settings.ACTION_SETTINGS)) }
    }

    fun shareText(
        text: String
    ) {
        val send = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text) }
        startActivity(Intent.createChooser(send, s.sendEnrollmentRequest))
    }

    /**
     * Holds the base64url TOML config that the `c` parameter of a `seldato:` link carries until
     * the user agrees to import it as this app's saved config. Returns true when a config was
     * held (so the caller rebuilds the screen that asks).
     */
    private fun handleDeepLink(intent: Intent?): Boolean {
        val uri = intent?.data ?: return false
        if (uri.scheme != "seldato") return false
        val frag = uri.getQueryParameter("c") ?: return false
        return try {
            val toml = String(Base64.decode(frag, Base64.URL_SAFE), Charsets.UTF_8)
            if (toml.isNotBlank()) {
                linkedConfig.value = toml
                true
            } else false
        } catch (e: Exception) {
            false
        }
    }

    /** The user's answer to a held link: imports its config or drops it, and the link is done. */
    fun answerLinkedConfig(accept: Boolean) {
        val cfg = linkedConfig.value ?: return
        linkedConfig.value = null
        intent.data = null
        if (accept) {
            saveConfig(cfg)
            recreate()
        }
    }

    fun connect() {
        val intent = VpnService.prepare(this)
        if (intent != null) consent.launch(intent) else startVpn()
    }

    /**
     * Saves the split-tunnel choice, and - only when it actually changed - restarts a running
     * tunnel so it takes effect without a manual disconnect.
     *
     * A save with nothing changed does not restart the tunnel.
     */
    fun saveExcluded(packages: Set<String>) {
        val previous = ExcludedApps.load(this)
        ExcludedApps.save(this, packages)
        excludedCount.value = packages.size
        if (previous == packages) return
        if (TunnelState.state.value in ACTIVE_STATES) startVpn()
    }

    private fun startVpn() {
        val intent =
            Intent(this, SeldaToService::class.java)
                .putExtra("config", loadConfig())
                .putExtra("transport", loadTransport())
                .putExtra("country", loadCountry())
        ContextCompat.startForegroundService(this, intent)
    }

    fun disconnect() {
        startService(Intent(this, SeldaToService::class.java).setAction("org.seldato.app.STOP"))
    }

    /**
     * Persists [mode] as the default transport for new connections, and passes it to the
     * running service when [active].
     */
    fun selectTransport(
        mode: String,
        active: Boolean
    ) {
        saveTransport(mode)
        TunnelState.setTransport(mode)
        if (active) {
            startService(
                Intent(this, SeldaToService::class.java)
                    .setAction("org.seldato.app.SET_TRANSPORT")
                    .putExtra("transport", mode)
            )
        }
    }

    /** Persists the chosen country as the default for new connections, and passes it to the
     *  running service when [active]. */
    fun selectCountry(code: String, active: Boolean) {
        saveCountry(code)
        TunnelState.setCountry(code)
        if (active) {
            startService(
                Intent(this, SeldaToService::class.java)
                    .setAction("org.seldato.app.SET_COUNTRY")
                    .putExtra("country", code)
            )
        }
    }

    /** Records that this app has connected at least once. */
    fun markEverConnected() {
        if (prefs().getBoolean("ever_connected", false)) return
        prefs().edit().putBoolean("ever_connected", true).apply()
    }

    // --- persistence (a user preference, not a secret, so SharedPreferences is fine) ---

    fun prefs(): SharedPreferences = getSharedPreferences("seldato", MODE_PRIVATE)

    fun loadConfig(): String = ConnectionSettings.config(this)

    // Saves an imported config and marks it as supplied by the user.
    private fun saveConfig(cfg: String) {
        prefs().edit()
            .putString("config", cfg)
            .putBoolean("config_user_supplied", true)
            .apply()
    }

    private fun loadTransport(): String = ConnectionSettings.transport(this)

    private fun saveTransport(t: String) {
        prefs().edit().putString("transport", t).apply()
    }

    private fun loadCountry(): String = ConnectionSettings.country(this)

    private fun saveCountry(c: String) {
        prefs().edit().putString("country", c).apply()
    }

    // --- the account number -------------------------------------------------------------

    private fun accountStore(): KeystoreSecureStore = KeystoreSecureStore(this, "account_number")

    fun loadAccountNumber(): String =
        runCatching { String(accountStore().load()) }.getOrDefault("")

    // A blank number deletes the stored one; failures are ignored.
    fun saveAccountNumber(number: String) {
        runCatching {
            if (number.isBlank()) accountStore().delete() else accountStore().store(number.trim().toByteArray())
        }
    }
}
