/*
 * Acts as the app's top-level screen router: a composable function object that holds the current
 * screen in Compose state and draws one of four screens, Main, Advanced, Location or Apps. Each
 * screen gets values read from the activity and its preferences, plus callbacks that call back
 * into the activity. The sub-screens return to Main through their back callbacks, and Main opens
 * them through its own callbacks. Helper objects are created once per activity instance with
 * remember.
 */
package org.seldato.app

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

internal class AppScreens(private val activity: MainActivity) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Plain remember keeps this state only while the composition lives, so it starts at Main
        // again whenever the composition is rebuilt.
        var screen by remember { mutableStateOf(Screen.Main) }
        when (screen) {
            // Preference flags and the pending token are read again on every recomposition, with
            // false or an empty string as defaults. Objects made with remember(activity) stay the
            // same across recompositions and are rebuilt only if the activity instance changes.
            // The URL opener's runCatching swallows any exception startActivity throws.
            Screen.Main -> MainScreen(
                config = activity.loadConfig(),
                pubkeyHex = activity.devicePubkey(),
                accountNumber = activity.loadAccountNumber(),
                everConnected = activity.prefs().getBoolean("ever_connected", false),
                enrollSubmitted = activity.prefs().getBoolean("enroll_submitted", false),
                pendingToken = activity.prefs().getString("enroll_pending_token", "") ?: "",
                status = remember(activity) { AwaitEnroll(activity) },
                onConnect = { activity.connect() },
                onDisconnect = { activity.disconnect() },
                onCountry = { code, route -> activity.selectCountry(code, route) },
                onOpenLocation = { screen = Screen.Location },
                onOpenApps = { screen = Screen.Apps },
                onOpenAdvanced = { screen = Screen.Advanced },
                excludedCount = activity.excludedCount.value,
                onLanguage = { code -> Lang.set(activity, code) },
                selfRemoved = activity.prefs().getBoolean("self_removed", false),
                onSubmitEnroll = { token -> activity.submitEnroll(token) },
                onShareDevice = { t -> activity.shareText(t) },
                onMarkEverConnected = { activity.markEverConnected() },
                accountQuery = remember(activity) { FetchAccount(activity) },
                deviceStatusQuery = remember(activity) { FetchDeviceStatus(activity) },
                voucherRedemption = remember(activity) { RedeemVoucher(activity) },
                onForgetEnrollment = { activity.forgetEnrollment() },
                thisDeviceActivation = remember(activity) { AddThisDevice(activity) },
                thisDeviceRemoval = remember(activity) { RemoveThisDevice(activity) },
                updateCheck = remember(activity) { CheckForUpdate(activity) },
                onOpenUrl = {
                    url -> runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                },
                onOpenVpnSettings = { activity.openVpnSettings() },
                notificationsBlocked = activity.notificationsBlocked.value,
                onOpenNotificationSettings = { activity.openNotificationSettings() },
            )
            // Back only switches the state to Main, and the account number is reloaded from the
            // activity each time this screen composes.
            Screen.Advanced -> AdvancedScreen(
                onBack = { screen = Screen.Main },
                onTransport = { label, tcp -> activity.selectTransport(label, tcp) },
                everConnected = activity.prefs().getBoolean("ever_connected", false),
                devicePubKey = activity.devicePubkey(),
                onSubmitEnroll = { token -> activity.submitEnroll(token) },
                onShareDevice = { t -> activity.shareText(t) },
                accountNumber = activity.loadAccountNumber(),
                onSaveAccount = { n -> activity.saveAccountNumber(n) },
                anotherDeviceCode = remember(activity) { AddAnotherDevice(activity) },
                heldCodesCheck = remember(activity) { ReconcileHeldCodes(activity) },
                heldFromStore = { activity.heldFromStore() },
                onOpenVpnSettings = { activity.openVpnSettings() },
            )
            // A pick first passes the country and route to the activity, then returns to Main.
            Screen.Location -> LocationScreen(
                onBack = { screen = Screen.Main },
                onPick = { code, route ->
                    activity.selectCountry(code, route)
                    screen = Screen.Main
                },
                locationRefresh = remember(activity) { MeasureLatency(activity) },
            )
            // The initial selection loads on each composition, while the installed list is a
            // lambda that runs only when AppsScreen calls it.
            Screen.Apps -> AppsScreen(
                onBack = { screen = Screen.Main },
                installed = { ExcludedApps.installed(activity) },
                initial = ExcludedApps.load(activity),
                onSave = { sel -> activity.saveExcluded(sel) },
            )
        }
    }
}
