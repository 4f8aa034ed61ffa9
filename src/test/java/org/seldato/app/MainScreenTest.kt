/*
 * Tests the main screen's flows end to end in Compose: tunnel status, the notifications banner, an
 * available update, activating with a subscription code, enrolling with an activation code, and
 * refusal at the device limit. Each test launches MainActivity itself through ActivityScenario
 * after saving a one-server config and resetting TunnelState, and closes it afterwards. Accounts
 * and codes for other devices are made through Operator and Mobile with in-memory key stores, so
 * this device's own store is not touched. Text that is expected after a core call is awaited with
 * a long wait rather than checked at once.
 */
package org.seldato.app

import android.app.Application
import android.app.NotificationManager
import android.provider.Settings
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.seldato.core.mobile.Mobile
import org.seldato.core.mobile.Operator
import org.seldato.core.mobile.SecureStore

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = appRules(compose)

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val config = "[[server]]\ncountry = \"FI\"\nhost = \"127.0.0.1\"\nport = 40123\ntransport = \"udp\"\n"

    /** Another device's secrets. */
    private class MemoryStore : SecureStore {
        private var data = ByteArray(0)
        override fun store(data: ByteArray) { this.data = data }
        override fun load(): ByteArray = data
        override fun delete() { data = ByteArray(0) }
    }

    /** Launches the app with the config saved and TunnelState (JVM-wide) as at a fresh start. */
    private fun launch(): MainActivity {
        app.getSharedPreferences("seldato", 0).edit().putString("config", config).commit()
        TunnelState.update("disconnected", "")
        TunnelState.clearAccount()
        @Suppress("UNCHECKED_CAST")
        (TunnelState::class.java.getDeclaredField("_deviceStatus").apply { isAccessible = true }.get(TunnelState) as MutableStateFlow<AccountView?>).value = null
        lateinit var activity: MainActivity
        // onActivity runs before launch returns, so activity is set by the time it is returned.
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        return activity
    }

    private var scenario: ActivityScenario<MainActivity>? = null

    /** Closed, so that no screen of this test keeps polling into the next. */
    @After
    fun close() {
        // The scenario is null when the test failed before launching.
        scenario?.close()
    }

    private fun await(text: String) = compose.see(text, 20_000)


    /**
     * onNode needs exactly one editable field on screen; the text is replaced, not appended, so a
     * later code overwrites an earlier one.
     */
    private fun enter(code: String) = compose.onNode(hasSetTextAction()).performScrollTo().performTextReplacement(code)

    /** A subscription bought elsewhere: its account number. */
    private fun account(maxDevices: Long): String {
        // Both the voucher name and the device limit come from maxDevices; redeeming into a fresh
        // in-memory store keeps the account off this device.
        Operator.issueVoucher("GIFT-$maxDevices", 30, maxDevices)
        return Mobile.redeemVoucher(config, "GIFT-$maxDevices", MemoryStore()).number
    }

    @Test
    fun statusFollowsTheTunnel() {
        val activity = launch()
        TunnelState.update("connected", "via FI")
        await(s.connected)
        compose.onNodeWithText("via FI").assertExists()
        compose.onNodeWithText(s.disconnect).assertExists()
        // Seeing connected also records that the app has connected at least once.
        assertTrue(activity.prefs().getBoolean("ever_connected", false))
        // With a country chosen, the failure offers a switch to automatic, and taking it clears
        // the country.
        TunnelState.setCountry("FI")
        TunnelState.update("error", "")
        await(s.failed)
        compose.onNodeWithText(s.connect).assertExists()
        compose.click(s.switchToAutomatic)
        assertEquals("", TunnelState.country.value)
    }

    @Test
    fun notificationsBannerOpensTheSettings() {
        // Disabled before launch, so the banner is already there when the screen opens.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val activity = launch()
        // Drops anything started during launch, so the next started activity is the one from the
        // banner.
        shadowOf(activity).clearNextStartedActivities()
        compose.click(s.turnOnNotifications)
        val action = shadowOf(activity).nextStartedActivity.action
        // Either the notification settings screen or the app details screen is accepted.
        assertTrue(action, action in setOf(Settings.ACTION_APP_NOTIFICATION_SETTINGS, Settings.ACTION_APPLICATION_DETAILS_SETTINGS))
    }

    @Test
    fun newerReleaseShowsTheUpdate() {
        // Mobile keeps its books under this directory and fails while none is set, so it is set
        // before publishing.
        Mobile.setDataDir(app.filesDir.absolutePath)
        Operator.publishRelease("0.2.0", "https://example.invalid/app.apk", "00", "0.1.0")
        launch()
        await(s.updateHeading)
        // The body names the new version and the running 0.1.19.
        compose.onNodeWithText(s.availableUpdateBody("0.2.0", "0.1.19")).assertExists()
    }

    @Test
    fun subscriptionCodeActivatesThisDevice() {
        val activity = launch()
        Operator.issueVoucher("GIFT-NEW", 30, 2)
        compose.click(s.iHaveASubscriptionCode)
        // With the field still empty, the code is refused like an unknown one.
        compose.click(s.activate)
        await(s.errInvalidToken)
        enter("NO-SUCH-CODE")
        compose.click(s.activate)
        await(s.errInvalidToken)
        // Replaces the unknown code in the field.
        enter("GIFT-NEW")
        compose.click(s.activate)
        await(s.yourAccountNumber)
        // The number shown is the one the activity stored.
        compose.onNodeWithText(activity.loadAccountNumber()).assertExists()
        compose.click(s.writtenItDown)
        await(s.readyToActivate)
        compose.click(s.activateThisDevice)
        await(s.enrollApproved)
        await(s.slotInUse)
        compose.onNodeWithText(s.subscription).assertExists()
    }

    @Test
    fun activationCodeEnrollsThenRemovesThisDevice() {
        launch()
        // A code for another account with two slots, valid for 86400 seconds.
        val token = Mobile.addDevice(config, account(2), 86400).token
        compose.click(s.iHaveAnActivationCode)
        // Nothing has been entered yet, so enrolling fails.
        compose.click(s.enrollThisDevice)
        await(s.couldNotEnroll)
        enter(token)
        compose.click(s.enrollThisDevice)
        await(s.enrollApproved)
        await(s.slotInUse)
        compose.click(s.remove)
        // The first click opens the dialog; the dialog's own Remove button is told apart from the
        // screen's by having a dialog ancestor.
        compose.onNode(hasText(s.remove) and hasAnyAncestor(isDialog())).performClick()
        await(s.removedDevice)
    }

    @Test
    fun codeBeyondTheDeviceLimitIsRejected() {
        launch()
        // The account has one slot; the first code, enrolled from another key store, is decided
        // below and takes that slot.
        val number = account(1)
        val first = Mobile.addDevice(config, number, 86400).token
        Mobile.submitEnrollment(config, MemoryStore(), first)
        val second = Mobile.addDevice(config, number, 86400).token
        compose.click(s.iHaveAnActivationCode)
        enter(second)
        compose.click(s.enrollThisDevice)
        // The request is first accepted, and turns into the limit message once the earlier code
        // has been decided.
        await(s.enrollAccepted)
        Mobile.awaitEnrollment(config, first, 0)
        await(s.enrollDeviceLimit(1, 1))
    }
}
