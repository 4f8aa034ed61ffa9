/*
 * Renders the main screen and takes this device's setup from a subscription code or an activation
 * code through to an enrollment decision. Tunnel state, device status and account come from
 * TunnelState flows. The effects below write device status and account back there, so the
 * subscription and slot cards follow the latest query. Setup shows while no device status is known
 * or this device was removed. A subscription setup walks the number, the write-down, entitlement
 * and activation in that order. An enrollment token, minted or pasted, starts a poll that runs
 * until the operator decides.
 */
package org.seldato.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Between two polls of an enrollment decision. */
private const val STATUS_POLL_MS = 3_000L

/** Between two polls of a new account, until it is entitled. */
private const val ACCOUNT_POLL_MS = 5_000L

/** An enrollment pending this long is "still pending". */
private const val STILL_PENDING_MS = 30_000L

/** An enrollment pending this long is unusual: starting over is offered. */
private const val UNUSUALLY_LONG_MS = 150_000L

/**
 * The main screen: the tunnel's status and switch, warnings, the update offer, the subscription
 * and its device slots, the rows that open the other screens, and this device's setup.
 */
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
    accountQuery: suspend (String) -> AccountView?,
    deviceStatusQuery: suspend () -> AccountView?,
    voucherRedemption: suspend (String) -> RedeemView,
    onForgetEnrollment: () -> Unit,
    thisDeviceActivation: suspend () -> AddedView,
    thisDeviceRemoval: suspend () -> String?,
    updateCheck: suspend () -> UpdateView?,
    onOpenUrl: (String) -> Unit,
    onOpenVpnSettings: () -> Unit,
    notificationsBlocked: Boolean,
    onOpenNotificationSettings: () -> Unit,
) {
    val state by TunnelState.state.collectAsState()
    val detail by TunnelState.detail.collectAsState()
    val country by TunnelState.country.collectAsState()
    val device by TunnelState.deviceStatus.collectAsState()
    val account by TunnelState.account.collectAsState()
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    // Read once per composition of this screen; a null versionName becomes empty text in the
    // update lines.
    val version = remember { context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty() }

    var update by remember { mutableStateOf<UpdateView?>(null) }
    // Keyed on selfRemoved, so a new stored value resets it; within the same value, a removal or
    // an approval flips it locally.
    var removed by remember(selfRemoved) { mutableStateOf(selfRemoved) }
    var confirmRemove by remember { mutableStateOf(false) }
    var removing by remember { mutableStateOf(false) }
    var removeError by remember { mutableStateOf("") }
    // "subscription" (a subscription code) or "activation" (an activation code); a stored number resumes the first.
    var way by remember { mutableStateOf(if (accountNumber.isBlank()) "" else "subscription") }
    var code by remember { mutableStateOf("") }
    var redeeming by remember { mutableStateOf(false) }
    var redeemError by remember { mutableStateOf("") }
    var number by remember { mutableStateOf(accountNumber) }
    // A stored number counts as already written down, so on return the write-down step is skipped
    // and the account poll resumes.
    var written by remember { mutableStateOf(accountNumber.isNotBlank()) }
    // Not persisted, so the account poll must find the account entitled again before activation is
    // offered.
    var entitled by remember { mutableStateOf(false) }
    var adding by remember { mutableStateOf(false) }
    var addError by remember { mutableStateOf("") }
    var activationCode by remember { mutableStateOf("") }
    // null until a submission failed; then the request to send by hand, "" when there is none.
    var request by remember { mutableStateOf<String?>(null) }
    // A stored token is resumed only when a submission was recorded and the token is not blank;
    // otherwise no enrollment poll starts.
    var enrollToken by remember { mutableStateOf(pendingToken.takeIf { enrollSubmitted && it.isNotBlank() }) }
    var decision by remember { mutableStateOf<EnrollView?>(null) }
    // Milliseconds since polling of the current token began, updated after each undecided poll; it
    // drives the still-pending and start-over lines.
    var waited by remember { mutableLongStateOf(0L) }
    // Set once a status query made after the still-pending mark returns a device status; later
    // polls then skip that query.
    var onSubscription by remember { mutableStateOf(false) }

    // For example, a known device status with removed false hides setup, while a null status or
    // removed true shows it.
    val needsSetup = device == null || removed

    // Runs once per entry to this screen; the update check finishes before the device status is
    // queried, so a slow check delays the status.
    LaunchedEffect(Unit) {
        update = updateCheck()
        TunnelState.setDeviceStatus(deviceStatusQuery())
    }
    // Keyed on state, so it runs on every state change; once everConnected is true it does
    // nothing.
    LaunchedEffect(state) {
        if (state == "connected" && !everConnected) onMarkEverConnected()
    }
    LaunchedEffect(number, written, needsSetup) {
        // Restarts whenever the number, the write-down flag or needsSetup changes, but polls only
        // for a written-down, non-blank number while setup is still needed.
        if (!written || number.isBlank() || !needsSetup) return@LaunchedEffect
        while (true) {
            // Every result is stored in TunnelState, null included. The loop stops as soon as the
            // account is entitled; otherwise it waits ACCOUNT_POLL_MS until a key change or
            // leaving the screen cancels it.
            val a = accountQuery(number)
            TunnelState.setAccount(a)
            if (a?.entitled == true) {
                entitled = true
                break
            }
            delay(ACCOUNT_POLL_MS)
        }
    }
    LaunchedEffect(enrollToken) {
        // Keyed on the token, so a new token cancels the old poll and null stops polling; the
        // shown decision, waited and onSubscription are reset first.
        val token = enrollToken ?: return@LaunchedEffect
        decision = null
        waited = 0L
        onSubscription = false
        val start = System.currentTimeMillis()
        while (true) {
            // The delay comes before the query, so a token is first checked STATUS_POLL_MS after
            // it was set.
            delay(STATUS_POLL_MS)
            val v = status(token)
            // A null answer or a still-pending state keeps polling; only approved or rejected ends
            // the loop.
            if (v != null && v.decided) {
                decision = v
                // On approval, the stored enrollment is forgotten, removed is cleared and the
                // device status refreshed, which can hide setup through needsSetup.
                if (v.approved) {
                    onForgetEnrollment()
                    removed = false
                    TunnelState.setDeviceStatus(deviceStatusQuery())
                }
                break
            }
            // Each round takes the delay plus the query time, so after about ten rounds waited
            // reaches STILL_PENDING_MS (30,000). The device status is then queried until one comes
            // back.
            waited = System.currentTimeMillis() - start
            if (waited >= STILL_PENDING_MS && !onSubscription) {
                val own = deviceStatusQuery()
                TunnelState.setDeviceStatus(own)
                onSubscription = own != null
            }
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // ── Status ──
        Text(stateLabel(state), style = MaterialTheme.typography.headlineSmall, color = StatusPalette.forState(state))
        if (detail.isNotBlank()) Caption(detail)
        if (state in ACTIVE_STATES) {
            OutlinedButton(onClick = onDisconnect) { Text(s.disconnect) }
        } else {
            Button(onClick = onConnect) { Text(s.connect) }
        }
        // In the error state with a country chosen, this offers Automatic; false is passed as the
        // active flag, since "error" is not in ACTIVE_STATES.
        if (state == "error" && country.isNotBlank()) {
            TextButton(onClick = { onCountry("", false) }) { Text(s.switchToAutomatic) }
        }
        // A missing config wins over the setup hint; a configured, set-up device gets no hint.
        if (config.isBlank()) Caption(s.noSetupHint) else if (needsSetup) Caption(s.setupHint)

        // ── Warnings ──
        if (notificationsBlocked) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(s.notificationsOffTitle, style = MaterialTheme.typography.titleMedium)
                    Text(s.notificationsOffBody, style = MaterialTheme.typography.bodyMedium)
                    Button(onClick = onOpenNotificationSettings) { Text(s.turnOnNotifications) }
                }
            }
        }

        // ── Update ──
        update?.takeIf { it.unsupported || it.available }?.let { u ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Reached only when the check reports the version unsupported or an update
                    // available; unsupported takes the required-update wording first.
                    if (u.unsupported) {
                        Text(s.forceUpdateHeading, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.error)
                        Text(s.requiredUpdateBody(version, u.version))
                    } else {
                        Text(s.updateHeading, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
                        Text(s.availableUpdateBody(u.version, version))
                    }
                    Caption(s.updateInstallNote)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { onOpenUrl(u.url) }) { Text(s.download) }
                        TextButton(onClick = { clipboard.setText(AnnotatedString(u.url)) }) { Text(s.copyLink) }
                    }
                }
            }
        }

        // ── Subscription ──
        (device ?: account)?.let { sub ->
            Card(Modifier.fillMaxWidth()) {
                // The device's own status takes priority over the account fetched during setup, so
                // once enrolled, the card shows the device's view.
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(s.subscription, style = MaterialTheme.typography.titleMedium)
                    // paidThroughUnix is in seconds, hence the multiplication by 1000 for Date's
                    // milliseconds.
                    val date = DateFormat.getDateInstance().format(Date(sub.paidThroughUnix * 1000))
                    // Any other state prints no status line, leaving only the device count and the
                    // reference.
                    when (sub.state) {
                        "active" -> Text(s.activeUntil(date), color = StatusPalette.good())
                        "grace" -> Text(s.graceHeading, color = StatusPalette.attention())
                        "suspended" -> Text(s.suspendedHeading, color = MaterialTheme.colorScheme.error)
                        "expired" -> Text(s.expiredOn(date), color = MaterialTheme.colorScheme.error)
                    }
                    // devicesUsed -1 means unknown, so then only the maximum is shown.
                    Text(if (sub.devicesUsed >= 0) s.usedMax(sub.devicesUsed, sub.maxDevices) else s.maxDevices(sub.maxDevices))
                    Caption(s.accountRef(sub.ref))
                }
            }
        }

        // ── Device slots ──
        device?.let { d ->
            val used = d.devicesUsed.coerceAtLeast(0)
            val pending = d.tokensPending.coerceAtLeast(0)
            // Unknown (-1) counts count as zero, and free never goes below zero. For example, max
            // 5, used 2, pending 1 gives 2; max 3, used 3, pending 1 gives 0.
            val free = (d.maxDevices - used - pending).coerceAtLeast(0)
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(s.devices, style = MaterialTheme.typography.titleMedium)
                    // Joined with a middle dot; the unused part appears only when pending is above
                    // zero.
                    Caption(listOfNotNull(s.deviceUsage(used), s.leftUnused(pending).takeIf { pending > 0 }, s.freeSlots(free)).joinToString(" · "))
                    TitledRow(s.thisDevice, if (removed) s.removedDevice else s.slotInUse)
                    // While a removal runs only the progress caption shows, and once removed
                    // neither it nor the remove button shows.
                    when {
                        removing -> Caption(s.removing)
                        !removed -> TextButton(onClick = { confirmRemove = true }) { Text(s.remove) }
                    }
                    if (removeError.isNotBlank()) Text(removeError, color = MaterialTheme.colorScheme.error)
                    // This device is counted in used, so the others number used minus one.
                    if (used > 1) TitledRow(s.otherDevices(used - 1), s.otherDevicesCaption)
                    if (pending > 0) TitledRow(s.unusedCodes(pending), s.unusedCodesCaption)
                    if (free > 0) TitledRow(s.freePlural(free), s.availableHeading)
                    Caption(s.availableBody)
                }
            }
        }
        // Removal starts only from the confirm button. A null result marks this device removed,
        // which brings setup back through needsSetup; any string is shown as the error.
        if (confirmRemove) {
            AlertDialog(
                onDismissRequest = { confirmRemove = false },
                title = { Text(s.removeThisDevice) },
                text = { Text(s.removeThisDeviceBody) },
                confirmButton = {
                    TextButton(onClick = {
                        confirmRemove = false
                        removing = true
                        removeError = ""
                        scope.launch {
                            val failure = thisDeviceRemoval()
                            removing = false
                            if (failure == null) removed = true else removeError = failure
                        }
                    }) { Text(s.remove, color = MaterialTheme.colorScheme.error) }
                },
                dismissButton = { TextButton(onClick = { confirmRemove = false }) { Text(s.cancel) } },
            )
        }

        // ── The other screens ──
        if (country.isBlank()) {
            TitledRow(s.location, s.automaticBody, s.automatic, onOpenLocation)
        } else {
            TitledRow(s.location, s.chosenCountryBody, country, onOpenLocation)
        }
        if (excludedCount == 0) {
            TitledRow(s.splitTunnel, s.splitTunnelCaption, s.allApps, onOpenApps)
        } else {
            TitledRow(s.splitTunnel, s.splitTunnelWarning, s.appsBypassing(excludedCount), onOpenApps)
        }
        TitledRow(s.killSwitch, s.systemSettingCaption, onClick = onOpenVpnSettings)
        TitledRow(s.advanced, s.advancedCaption, onClick = onOpenAdvanced)
        // Each label is written in its own language, so both stay readable whatever language is
        // active.
        Row {
            TextButton(onClick = { onLanguage("en") }) { Text("English") }
            TextButton(onClick = { onLanguage("ru") }) { Text("Русский") }
        }

        // ── Setup ──
        if (needsSetup) {
            Text(s.setUpThisDevice, style = MaterialTheme.typography.titleMedium)
            if (config.isBlank()) {
                Text(s.openSetupLinkBody)
            } else {
                Text(s.joiningHow)
                // Choosing a way only sets way; the matching section below then appears.
                OutlinedButton(onClick = { way = "subscription" }) { Text(s.iHaveASubscriptionCode) }
                OutlinedButton(onClick = { way = "activation" }) { Text(s.iHaveAnActivationCode) }
            }
            if (config.isNotBlank() && way == "subscription") {
                // The branches follow the subscription steps in order: no number yet, number not
                // written down, waiting for entitlement, then activation.
                when {
                    number.isBlank() -> {
                        Text(s.subscriptionCodeHelp)
                        OutlinedTextField(code, { code = it }, label = { Text(s.subscriptionCode) }, singleLine = true)
                        Button(enabled = !redeeming, onClick = {
                            redeeming = true
                            redeemError = ""
                            scope.launch {
                                // The code is trimmed. A non-blank error is shown; otherwise the
                                // returned number makes number non-blank and moves on to the
                                // write-down step.
                                val r = voucherRedemption(code.trim())
                                redeeming = false
                                if (r.error.isNotBlank()) redeemError = r.error else number = r.number
                            }
                        }) { Text(if (redeeming) s.sending else s.activate) }
                        if (redeemError.isNotBlank()) Text(redeemError, color = MaterialTheme.colorScheme.error)
                    }
                    !written -> {
                        Text(s.yourAccountNumber, style = MaterialTheme.typography.titleSmall)
                        Text(number, style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.primary)
                        Text(s.writeItDownNow)
                        Caption(s.accountNumberRecoveryNote)
                        // Setting written starts the account poll, whose effect is keyed on it.
                        Button(onClick = { written = true }) { Text(s.writtenItDown) }
                    }
                    !entitled -> {
                        Text(s.settingUp, style = MaterialTheme.typography.titleSmall)
                        Text(s.subscriptionAccepted)
                    }
                    else -> {
                        Text(s.readyToActivate)
                        // The activate button hides once a token exists, so no second mint is
                        // offered while one is being polled.
                        if (enrollToken == null) {
                            Button(enabled = !adding, onClick = {
                                adding = true
                                addError = ""
                                scope.launch {
                                    val a = thisDeviceActivation()
                                    adding = false
                                    // A minted token becomes enrollToken, which starts the
                                    // decision poll.
                                    if (a.error.isNotBlank()) addError = a.error else enrollToken = a.token
                                }
                            }) { Text(if (adding) s.activatingDevice else s.activateThisDevice) }
                        }
                        if (addError.isNotBlank()) Text(addError, color = MaterialTheme.colorScheme.error)
                    }
                }
            }
            if (config.isNotBlank() && way == "activation") {
                Text(s.enrollInstructions)
                Caption(s.keyPrefix(pubkeyHex))
                TextButton(onClick = { clipboard.setText(AnnotatedString(pubkeyHex)) }) { Text(s.copyKey) }
                OutlinedTextField(activationCode, { activationCode = it }, label = { Text(s.activationCodeHeading) }, singleLine = true)
                // request is cleared first, so an earlier failure disappears. The call runs on IO,
                // and a null answer starts polling with the trimmed code.
                Button(onClick = {
                    request = null
                    scope.launch {
                        val back = withContext(Dispatchers.IO) { onSubmitEnroll(activationCode) }
                        if (back == null) enrollToken = activationCode.trim() else request = back
                    }
                }) { Text(s.enrollThisDevice) }
                request?.let { EnrollFailure(it, onShareDevice) }
            }
        }

        // ── Enrolment ──
        if (enrollToken != null) {
            // Copied to a local, so the smart cast holds through the branches below.
            val d = decision
            when {
                d == null -> Text(s.enrollAccepted)
                d.approved -> Text(s.enrollApproved, color = StatusPalette.good())
                d.deviceLimitReached -> Text(s.enrollDeviceLimit(d.used, d.max), color = MaterialTheme.colorScheme.error)
                else -> Text(s.enrollRejected, color = MaterialTheme.colorScheme.error)
            }
            // Both waiting notes show only while undecided. For example, waited 40,000 shows the
            // still-pending caption, but the start-over offer needs 150,000.
            if (d == null && waited >= STILL_PENDING_MS) {
                Caption(s.enrollStillPending)
                if (onSubscription) Text(s.activationPending, color = StatusPalette.good())
            }
            if (d == null && waited >= UNUSUALLY_LONG_MS) {
                Text(s.activationPendingWarning, color = StatusPalette.attention())
                // Forgets the stored enrollment and clears the token, which cancels the poll
                // effect and hides this section.
                TextButton(onClick = {
                    onForgetEnrollment()
                    enrollToken = null
                }) { Text(s.startOverWithAnotherCode) }
            }
        }
    }
}

/** A title, its current [value] when given, and a caption; the whole row opens [onClick] when given. */
@Composable
private fun TitledRow(title: String, caption: String, value: String? = null, onClick: (() -> Unit)? = null) {
    // The row is clickable only when onClick is given; otherwise it is plain text.
    val modifier = if (onClick == null) Modifier.fillMaxWidth() else Modifier.fillMaxWidth().clickable(onClick = onClick)
    Column(modifier.padding(vertical = 4.dp)) {
        Text(title, style = MaterialTheme.typography.titleSmall)
        if (value != null) Text(value, style = MaterialTheme.typography.bodyMedium)
        Caption(caption)
    }
}

/**
 * Small text in the muted colour, used for secondary lines throughout this screen.
 */
@Composable
private fun Caption(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}
