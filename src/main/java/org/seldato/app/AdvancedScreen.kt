package org.seldato.app

// PLACEHOLDER until its issue lands (never done).

import androidx.compose.runtime.Composable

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
