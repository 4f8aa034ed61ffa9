/*
 * Exercises the location and split-tunnel screens through Compose. Servers are saved in the
 * preferences, and fake launcher apps are installed through Robolectric's package manager shadow.
 * The test then clicks through the screens and checks the saved choice and the service start it
 * causes. TunnelState is shared, so its state, country and transport are reset before each test.
 */
package org.seldato.app

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationAppsScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = appRules(compose)

    /**
     * Read through the rule each time, because the activity exists only once the rule has launched
     * it.
     */
    private val activity get() = compose.activity

    @Before
    fun reset() {
        TunnelState.update("disconnected", "")
        TunnelState.setCountry("")
        TunnelState.setTransport("auto")
    }



    private fun server(country: String, port: Int) =
        "[[server]]\ncountry = \"$country\"\nhost = \"127.0.0.1\"\nport = $port\ntransport = \"udp\"\n"

    /**
     * Registers the package with a label and a MAIN/LAUNCHER activity, so it shows up in queries
     * for launchable apps.
     */
    private fun install(pkg: String, label: String) {
        val pm = shadowOf(activity.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label } })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    @Test
    fun locationMeasuresTheCountriesAndPickingOneSavesIt() {
        // The listening socket stays open for the whole test; the other port is freed at once, so
        // nothing answers on it.
        ServerSocket(0).use { listening ->
            val closed = ServerSocket(0).run { close(); localPort }
            activity.prefs().edit().putString("config", server("FI", listening.localPort) + server("SE", closed)).commit()
            compose.click(s.location)
            // SE's closed port is shown as unreachable, while FI's measured time is shown in
            // milliseconds.
            compose.see(s.unreachable)
            compose.onNodeWithText(" ms", substring = true).assertExists()
            // Marked connected before the pick; the pick is then expected to reach the service as
            // a SET_COUNTRY start.
            TunnelState.update("connected", "")
            compose.click("FI")
            assertEquals("FI", activity.prefs().getString("country", ""))
            assertEquals("org.seldato.app.SET_COUNTRY", shadowOf(activity.application).nextStartedService.action)
            compose.onNodeWithText(s.advanced).assertExists()
            compose.onNodeWithText("FI").assertExists()
        }
    }

    @Test
    fun appsLeftOutAreSavedOnLeavingAndRestartTheTunnelOnlyWhenChanged() {
        install("org.example.maps", "Maps")
        install("org.example.bank", "Bank")
        TunnelState.update("connected", "")
        compose.click(s.splitTunnel)
        compose.see("Maps")
        compose.onNodeWithText("Bank").assertExists()
        // Leaving without a change starts no service.
        compose.onNodeWithText(s.back).performClick()
        assertNull(shadowOf(activity.application).nextStartedService)
        compose.click(s.splitTunnel)
        compose.see("Maps")
        compose.click("Maps")
        // Leaving with Maps toggled saves it as excluded and starts SeldaToService again.
        Espresso.pressBack()
        compose.onNodeWithText(s.appsBypassing(1)).assertExists()
        assertEquals(setOf("org.example.maps"), ExcludedApps.load(activity))
        assertEquals(SeldaToService::class.java.name, shadowOf(activity.application).nextStartedService.component?.className)
    }
}
