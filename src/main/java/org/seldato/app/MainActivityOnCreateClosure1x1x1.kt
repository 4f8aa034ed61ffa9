package org.seldato.app

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/**
 * Holds the activity for the whole composition; every callback and watcher below reaches back
 * through it rather than keeping its own state.
 */
internal class MainActivityOnCreateClosure1x1x1(private val activity: MainActivity) : @Composable () -> Unit {

    /**
     * Each recomposition re-reads prefs, config, account number and device key through the
     * activity, so the values passed down are whatever is stored at that moment, not a snapshot
     * taken at start.
     */
    @Composable
    override fun invoke() {
        // Screen choice lives only in this composition's remembered state, so it is lost if the
        // composition is torn down; every screen opens on Main again after that.
        var screen by remember { mutableStateOf(Screen.Main) }
        // Only one screen is composed at a time; leaving Main drops its state, and the callbacks
        // keyed by remember(activity) are rebuilt when Main is shown again.
        when (screen) {
            // The pending token falls back to an empty string when the pref is missing or null, so
            // MainScreen never receives null.
            Screen.Main -> MainScreen(
                config = activity.loadConfig(),
                pubkeyHex = activity.devicePubkey(),
                accountNumber = activity.loadAccountNumber(),
                everConnected = activity.prefs().getBoolean("ever_connected", false),
                enrollSubmitted = activity.prefs().getBoolean("enroll_submitted", false),
                pendingToken = activity.prefs().getString("enroll_pending_token", "") ?: "",
                status = remember(activity) { MainActivityOnCreateClosure1x1x1x1x1(activity) },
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
                connectionWatch = remember(activity) { MainActivityOnCreateClosure1x1x1x12x1(activity) },
                routeCheck = remember(activity) { MainActivityOnCreateClosure1x1x1x13x1(activity) },
                tunnelWatch = remember(activity) { MainActivityOnCreateClosure1x1x1x14x1(activity) },
                onForgetEnrollment = { activity.forgetEnrollment() },
                pollEnrollment = remember(activity) { MainActivityOnCreateClosure1x1x1x16x1(activity) },
                pollAccount = remember(activity) { MainActivityOnCreateClosure1x1x1x17x1(activity) },
                measureServer = remember(activity) { MainActivityOnCreateClosure1x1x1x18x1(activity) },
                onOpenUrl = {
                    url -> runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                },
                onOpenVpnSettings = { activity.openVpnSettings() },
                notificationsBlocked = activity.notificationsBlocked.value,
                onOpenNotificationSettings = { activity.openNotificationSettings() },
            )
            Screen.Advanced -> AdvancedScreen(
                onBack = { screen = Screen.Main },
                onTransport = { label, tcp -> activity.selectTransport(label, tcp) },
                everConnected = activity.prefs().getBoolean("ever_connected", false),
                devicePubKey = activity.devicePubkey(),
                onSubmitEnroll = { token -> activity.submitEnroll(token) },
                onShareDevice = { t -> activity.shareText(t) },
                accountNumber = activity.loadAccountNumber(),
                onSaveAccount = { n -> activity.saveAccountNumber(n) },
                accountRefresh = remember(activity) { MainActivityOnCreateClosure1x1x1x27x1(activity) },
                onKeyRotate = remember(activity) { MainActivityOnCreateClosure1x1x1x28x1(activity) },
                heldFromStore = { activity.heldFromStore() },
                onOpenVpnSettings = { activity.openVpnSettings() },
            )
            // Picking a country applies it first and then returns to Main, so Main recomposes with
            // the new selection already stored.
            Screen.Location -> LocationScreen(
                onBack = { screen = Screen.Main },
                onPick = { code, route ->
                    activity.selectCountry(code, route)
                    screen = Screen.Main
                },
                locationRefresh = remember(activity) { MainActivityOnCreateClosure1x1x1x33x1(activity) },
            )
            // The initial selection is read from storage on each recomposition, while the
            // installed list is only fetched when AppsScreen calls the lambda.
            Screen.Apps -> AppsScreen(
                onBack = { screen = Screen.Main },
                installed = { ExcludedApps.installed(activity) },
                initial = ExcludedApps.load(activity),
                onSave = { sel -> activity.saveExcluded(sel) },
            )
        }
    }
}
