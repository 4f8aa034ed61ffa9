/*
 * Builds the Advanced sub-screen plus two pieces the main screen also uses: the sub-screen header
 * and the failed-enrollment notice. AdvancedScreen reads the tunnel state, the chosen transport
 * and the transport in use from TunnelState flows. Its form fields live in remembered state, which
 * is dropped when the screen leaves composition. While it shows, a loop checks the held codes
 * every five seconds, and the add-device button merges newly minted tokens with the stored ones.
 * An enrollment is submitted on the IO dispatcher: a null answer means accepted, and any string is
 * a request to send by hand.
 */
package org.seldato.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A sub-screen's top: back (also the system back) and its title. */
@Composable
internal fun ScreenHeader(title: String, onBack: () -> Unit) {
    // BackHandler is enabled by default, so while this header is composed the system back calls
    // onBack instead of the activity's default handling.
    BackHandler(onBack = onBack)
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onBack) { Text(s.back) }
        Text(title, style = MaterialTheme.typography.titleLarge)
    }
}

/** A submission that failed: when the enrollment [request] could be built, it is offered to send by hand. */
@Composable
internal fun EnrollFailure(request: String, onShareDevice: (String) -> Unit) {
    Text(s.couldNotEnroll, color = MaterialTheme.colorScheme.error)
    // An empty request means the submission failed with nothing to offer, so only the failure line
    // shows; a non-empty one adds the request text and a share button.
    if (request.isNotEmpty()) {
        Text(s.autoSubmitUnavailable)
        Text(request, style = MaterialTheme.typography.bodySmall)
        OutlinedButton(onClick = { onShareDevice(request) }) { Text(s.sendEnrollmentRequest) }
    }
}

/**
 * Section heading with extra space above, so each group stands apart from the previous group's
 * controls.
 */
@Composable
private fun Heading(text: String) =
    Text(text, Modifier.padding(top = 24.dp, bottom = 4.dp), style = MaterialTheme.typography.titleMedium)

/** Transport, kill-switch, account number, enrolling another key and codes for other devices. */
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
    anotherDeviceCode: suspend () -> AddedView,
    heldCodesCheck: suspend () -> HeldState?,
    heldFromStore: () -> HeldState,
    onOpenVpnSettings: () -> Unit,
) {
    // Collected as Compose state, so the transport rows and the in-use line recompose whenever
    // these flows emit.
    val state by TunnelState.state.collectAsState()
    val transport by TunnelState.transport.collectAsState()
    val activeTransport by TunnelState.activeTransport.collectAsState()
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // Seeded from the stored number only on first composition; while this screen stays composed,
    // later values of accountNumber do not reset the field.
    var number by remember { mutableStateOf(accountNumber) }
    var shown by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    var submitted by remember { mutableStateOf(false) }
    // Stays null until the first enrollment answer arrives; after that it holds that answer, null
    // on success and a string on failure.
    var request by remember { mutableStateOf<String?>(null) }
    var getting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Starts from storage, so the codes show at once, before the first check completes.
    var held by remember { mutableStateOf(heldFromStore()) }
    // Set when a check reports an abandoned code and cleared only when a new code is requested, so
    // the warning stays until the user tries again.
    var lastFailed by remember { mutableStateOf(false) }
    // The held codes are checked against the account while this screen shows; null keeps the last view.
    LaunchedEffect(Unit) {
        // The check runs before the delay, so the first result arrives without waiting; the loop
        // ends only by cancellation when the effect leaves composition.
        while (true) {
            heldCodesCheck()?.let { held = it; if (it.abandoned) lastFailed = true }
            delay(5_000)
        }
    }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
        ScreenHeader(s.advanced, onBack)

        Heading(s.transportHeading)
        // Each row passes the mode and whether the current state is in ACTIVE_STATES; "auto" gets
        // the localized label, the others show their raw names.
        listOf("auto", "udp", "tcp").forEach { mode ->
            ChoiceRow(transport == mode, if (mode == "auto") s.automatic else mode, null) {
                onTransport(mode, state in ACTIVE_STATES)
            }
        }
        Text(s.transportNoteAuto, color = muted)
        // An empty activeTransport means none is reported, so the in-use line shows only once
        // connected and known.
        if (state == "connected" && activeTransport.isNotEmpty()) {
            Text(s.transportInUse(activeTransport), color = StatusPalette.good())
        }

        Heading(s.killSwitch)
        Text(s.killSwitchBody, color = muted)
        OutlinedButton(onClick = onOpenVpnSettings) { Text(s.openVpnSettings) }

        Heading(s.addAnotherDevice)
        Text(s.topUpBody, color = muted)
        // Disabled while a request runs, so a second tap cannot start another mint before the
        // first returns.
        Button(enabled = !getting, onClick = {
            getting = true
            lastFailed = false
            scope.launch {
                val added = anotherDeviceCode()
                error = added.error
                // Storage is re-read after the mint, and the returned tokens go in front of its
                // confirmed codes with duplicates dropped. For example, tokens [B] and stored live
                // [A, B] give [B, A]; waiting and abandoned come from storage unchanged.
                held = heldFromStore().let { it.copy(live = (added.tokens + it.live).distinct()) }
                getting = false
            }
        }) { Text(if (getting) s.gettingCodes else s.getActivationCode) }
        // error is replaced on every attempt, so a success with an empty error clears an earlier
        // message.
        if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
        if (lastFailed) Text(s.topUpLastFailed, color = MaterialTheme.colorScheme.error)
        // waiting counts codes the account has not yet shown; they are not listed, and only
        // confirmed codes get copy and share buttons below.
        if (held.waiting > 0) Text(s.registeringCodes(held.waiting), color = StatusPalette.attention())
        if (held.live.isNotEmpty()) Text(s.eachCodeUsedOnce, color = muted)
        held.live.forEach { token ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(token, Modifier.weight(1f))
                TextButton(onClick = { clipboard.setText(AnnotatedString(token)) }) { Text(s.copy) }
                TextButton(onClick = { onShareDevice(token) }) { Text(s.share) }
            }
        }

        Heading(s.accountNumber)
        Text(s.accountNumberBody, color = muted)
        // Saved with the keyboard's Done; a blank number deletes the stored one.
        OutlinedTextField(
            number,
            { number = it },
            Modifier.fillMaxWidth(),
            singleLine = true,
            visualTransformation = if (shown) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onSaveAccount(number); TunnelState.clearAccount() }),
        )
        TextButton(onClick = { shown = !shown }) { Text(if (shown) s.hide else s.show) }

        Heading(s.enrollAnotherKey)
        // The key is shown through keyPrefix, while the copy button below puts the whole
        // devicePubKey on the clipboard.
        Text(s.keyPrefix(devicePubKey))
        TextButton(onClick = { clipboard.setText(AnnotatedString(devicePubKey)) }) { Text(s.copyKey) }
        OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), label = { Text(s.activationCodeHeading) }, singleLine = true)
        // The field is captured into token before launching, so edits made while the call runs do
        // not change what is submitted.
        Button(enabled = code.isNotBlank(), onClick = {
            val token = code
            scope.launch {
                // onSubmitEnroll is a plain function, so it runs on the IO dispatcher to stay off
                // the main thread; the state updates happen back in the composition scope.
                val answer = withContext(Dispatchers.IO) { onSubmitEnroll(token) }
                // A null answer turns submitted on and clears request. Any string turns submitted
                // off and shows the failure; for example, "" shows only the could-not-enroll line.
                submitted = answer == null
                request = answer
            }
        }) { Text(s.enrollThisDevice) }
        if (submitted) Text(s.enrollAccepted, color = StatusPalette.good())
        request?.let { EnrollFailure(it, onShareDevice) }
    }
}
