package org.seldato.app

// PLACEHOLDER until its issue lands (never done).

import androidx.compose.runtime.Composable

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
