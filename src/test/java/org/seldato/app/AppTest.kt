package org.seldato.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.util.Locale
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = appRules(compose)

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun startsOnTheMainScreen() {
        // TunnelState is shared across tests, so it is set back to disconnected before the screen
        // is checked.
        TunnelState.update("disconnected", "")
        compose.onNodeWithText(s.connect).assertExists()
        compose.onNodeWithText(s.noSetupHint).assertExists()
    }

    @Test
    fun aSetupLinkSavesItsConfigOnceTheUserAgrees() {
        // Only builds a controller for a VIEW intent that carries the link; each caller decides
        // how far the activity's lifecycle is driven.
        fun link(link: String) = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        fun open(link: String): String {
            // commit() writes synchronously, so the activity created next sees no config left from
            // an earlier case.
            app.getSharedPreferences("seldato", 0).edit().clear().commit()
            // Only onCreate runs, so no confirmation can be answered; the empty result below shows
            // that a valid link alone saves nothing.
            link(link).create()
            return ConnectionSettings.config(app)
        }
        val toml = "[[server]]\ncountry = \"FI\"\n"
        // URL_SAFE with NO_WRAP gives an alphabet without '+' or '/' and no trailing newline, so
        // the value sits in the query string unescaped.
        val c = Base64.encodeToString(toml.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
        assertEquals("", open("seldato://import?c=$c"))
        // Cancel runs first and must leave the config empty; the import answer then must save
        // exactly the decoded TOML, and the preferences are not cleared in between.
        for (answer in listOf(s.cancel, s.importLink)) {
            val asked = link("seldato://import?c=$c").setup()
            compose.onNodeWithText(answer).performClick()
            compose.waitForIdle()
            assertEquals(if (answer == s.importLink) toml else "", ConnectionSettings.config(app))
            // Answered: the rebuilt screen does not ask again.
            compose.onNodeWithText(s.importLinkTitle).assertDoesNotExist()
            // Destroyed before the next answer, so only one asking activity is alive at a time.
            asked.pause().stop().destroy()
        }
        assertEquals("", open("seldato://import"))
        // A payload that decodes to a blank config must not be saved.
        assertEquals("", open("seldato://import?c=" + Base64.encodeToString(" ".toByteArray(), Base64.URL_SAFE)))
        // The same payload under another scheme and host is ignored.
        assertEquals("", open("https://example.org/?c=$c"))
    }

    @Test
    fun theLanguageSwitches() {
        // assertSame demands the very RU object, not an equal one.
        Lang.set(app, "ru")
        assertSame(RU, s)
        Lang.set(app, "en")
        assertSame(EN, s)
        // No saved choice: the system language decides.
        app.getSharedPreferences("seldato", 0).edit().clear().commit()
        val system = Locale.getDefault()
        // Locale.setDefault is JVM-wide, so the previous default is restored in finally and the
        // language is reloaded for later tests.
        Locale.setDefault(Locale("ru"))
        try {
            Lang.load(app)
            assertSame(RU, s)
        } finally {
            Locale.setDefault(system)
            Lang.load(app)
        }
    }

    @Test
    fun theKeystoreStoreRoundTrips() {
        val store = KeystoreSecureStore(app, "test")
        // Before anything is stored, load gives an empty array rather than failing.
        assertEquals(0, store.load().size)
        store.store("secret".toByteArray())
        // A new instance with the same name reads the bytes back, so they are held outside the
        // object.
        assertArrayEquals("secret".toByteArray(), KeystoreSecureStore(app, "test").load())
        store.delete()
        assertEquals(0, store.load().size)
    }

    @Test
    fun eachFailureKindHasItsMessage() {
        // Failures are recognised by a "core: " prefix followed by the kind; a message without
        // that prefix, like "timeout" below, falls to the network message in each flow.
        fun fail(kind: CoreFailure) = RuntimeException("core: ${kind.kind}")
        assertEquals(s.errInvalidToken, fail(CoreFailure.INVALID_TOKEN).redeemError())
        assertEquals(s.errRedeemUnavailable, fail(CoreFailure.REDEEM_UNAVAILABLE).redeemError())
        assertEquals(s.errAccountStoreFailed, fail(CoreFailure.STORE_FAILED).redeemError())
        assertEquals(s.errNetworkNothingSaved, RuntimeException("timeout").redeemError())
        assertEquals(s.errInvalidAccountNumber, fail(CoreFailure.INVALID_ACCOUNT_NUMBER).addDeviceError())
        assertEquals(s.errNoTopUpAvailable, fail(CoreFailure.NO_TOP_UP).addDeviceError())
        assertEquals(s.errDeviceLimitReached, fail(CoreFailure.DEVICE_LIMIT).addDeviceError())
        assertEquals(s.errAccountNotFound, fail(CoreFailure.ACCOUNT_NOT_FOUND).addDeviceError())
        assertEquals(s.errNetwork, RuntimeException("timeout").addDeviceError())
    }
}
