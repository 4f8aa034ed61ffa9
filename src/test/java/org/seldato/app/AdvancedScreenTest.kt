/*
 * Robolectric tests of the Advanced screen, run inside a launched MainActivity. They cover the
 * transport choice, the account number field, activation codes and held codes. Before each test,
 * reset puts TunnelState back to disconnected. The account helper writes a one-server config,
 * issues a voucher through Operator and redeems it on this device.
 */
package org.seldato.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.seldato.core.mobile.Operator

@RunWith(RobolectricTestRunner::class)
class AdvancedScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * appRules wraps the compose rule, so the keystore and snapshot rules start before the
     * activity launches and end after it.
     */
    @get:Rule
    val rules: RuleChain = appRules(compose)

    private val activity get() = compose.activity

    /**
     * TunnelState lives for the whole test process, so a connected state left by one test would
     * otherwise change the next one.
     */
    @Before
    fun reset() {
        TunnelState.update("disconnected", "")
        TunnelState.setCountry("")
        TunnelState.setTransport("auto")
    }



    /** An entitled account with free slots, issued by the test and redeemed on this device. */
    private fun account() {
        // commit writes the prefs synchronously, so the config is saved before the redeem that
        // follows.
        activity.prefs().edit().putString("config", "[[server]]\ncountry = \"FI\"\nhost = \"127.0.0.1\"\nport = 9\ntransport = \"udp\"\n").commit()
        Operator.issueVoucher("ADV-VOUCHER", 30, 3)
        // redeemVoucher is a suspend function, so the test blocks on it.
        runBlocking { activity.redeemVoucher("ADV-VOUCHER") }
    }

    @Test
    fun transportIsSavedAndSentWhileConnected() {
        compose.click(s.advanced)
        compose.click("udp")
        assertEquals("udp", activity.prefs().getString("transport", ""))
        // While disconnected, picking a transport only saves it and starts no service. Once
        // connected, the same kind of click sends SET_TRANSPORT with the choice.
        assertNull(shadowOf(activity.application).nextStartedService)
        TunnelState.update("connected", "")
        compose.click("tcp")
        val sent = shadowOf(activity.application).nextStartedService
        assertEquals("org.seldato.app.SET_TRANSPORT", sent.action)
        assertEquals("tcp", sent.getStringExtra("transport"))
    }

    @Test
    fun accountNumberIsHiddenUntilShownAndSaved() {
        KeystoreSecureStore(activity, "account_number").store("OLD-NUMBER".toByteArray())
        compose.click(s.advanced)
        compose.onNodeWithText("OLD-NUMBER").assertDoesNotExist()
        compose.click(s.show)
        compose.onNodeWithText("OLD-NUMBER").performTextReplacement("NEW-NUMBER")
        // The IME action is what saves the edited number. Replacing the text alone does not.
        compose.onNodeWithText("NEW-NUMBER").performImeAction()
        assertEquals("NEW-NUMBER", activity.loadAccountNumber())
    }

    @Test
    fun activationCodeNeedsAnAccountThenRegistersAndEnrollsAKey() {
        compose.click(s.advanced)
        compose.click(s.getActivationCode)
        compose.see(s.errAccountNumberRequired)
        account()
        compose.click(s.getActivationCode)
        compose.see(s.registeringCodes(1))
        compose.see(s.eachCodeUsedOnce)
        // single() also checks that exactly one code was registered.
        val code = activity.heldFromStore().live.single()
        compose.onNodeWithText(code).assertExists()
        compose.onNodeWithText(s.activationCodeHeading).performScrollTo().performTextInput(code)
        compose.click(s.enrollThisDevice)
        compose.see(s.enrollAccepted)
    }

    @Test
    fun aHeldCodeNeverSeenOnTheAccountIsDroppedAfterHalfAnHour() {
        account()
        val now = System.currentTimeMillis()
        // The first timestamp is 1,900,000 ms, about 31.7 minutes, in the past. That is past the
        // 1,800,000 ms half hour, so the code is dropped and waiting drops to 0.
        KeystoreSecureStore(activity, "pending_codes").store("NEVER-SEEN ${now - 1_900_000} 0 ${now - 700_000}".toByteArray())
        compose.click(s.advanced)
        compose.see(s.topUpLastFailed)
        assertEquals(0, activity.heldFromStore().waiting)
    }
}
