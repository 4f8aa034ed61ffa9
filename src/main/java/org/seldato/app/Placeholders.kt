package org.seldato.app

// PLACEHOLDERS until their issues land (never done): the four screens and the VPN service.

import android.content.Context
import android.net.VpnService
import androidx.compose.runtime.Composable

class SeldaToService : VpnService() {
    companion object {
        fun ensureChannel(context: Context) {}
    }
}

@Composable
fun MainScreen(
    config: String,
    pubkeyHex: String,
    accountNumber: String,
    everConnected: Boolean,
    enrollSubmitted: Boolean,
    pendingToken: String,
    status: suspend (String) -> EnrollView?,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onCountry: (String, Boolean) -> Unit,
    onOpenLocation: () -> Unit,
    onOpenApps: () -> Unit,
    onOpenAdvanced: () -> Unit,
    excludedCount: Int,
    onLanguage: (String) -> Unit,
    selfRemoved: Boolean,
    onSubmitEnroll: (String) -> String?,
    onShareDevice: (String) -> Unit,
    onMarkEverConnected: () -> Unit,
    connectionWatch: suspend (String) -> AccountView?,
    routeCheck: suspend () -> AccountView?,
    tunnelWatch: suspend (String) -> RedeemView,
    onForgetEnrollment: () -> Unit,
    pollEnrollment: suspend () -> AddedView,
    pollAccount: suspend () -> String?,
    measureServer: suspend () -> UpdateView?,
    onOpenUrl: (String) -> Unit,
    onOpenVpnSettings: () -> Unit,
    notificationsBlocked: Boolean,
    onOpenNotificationSettings: () -> Unit,
) {}

@Composable
fun AdvancedScreen(
    onBack: () -> Unit,
    onTransport: (String, Boolean) -> Unit,
    everConnected: Boolean,
    devicePubKey: String,
    onSubmitEnroll: (String) -> String?,
    onShareDevice: (String) -> Unit,
    accountNumber: String,
    onSaveAccount: (String) -> Unit,
    accountRefresh: suspend () -> AddedView,
    onKeyRotate: suspend () -> HeldState?,
    heldFromStore: () -> HeldState,
    onOpenVpnSettings: () -> Unit,
) {}

@Composable
fun LocationScreen(onBack: () -> Unit, onPick: (String, Boolean) -> Unit, locationRefresh: suspend () -> String) {}

@Composable
fun AppsScreen(
    onBack: () -> Unit,
    installed: () -> List<ExcludedApps.App>,
    initial: Set<String>,
    onSave: (Set<String>) -> Unit,
) {}
