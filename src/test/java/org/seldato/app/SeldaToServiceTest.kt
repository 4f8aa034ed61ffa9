/*
 * Runs SeldaToService against a loopback server, with VpnService.Builder replaced by
 * ShadowVpnBuilder and a fake keystore installed. The activity only starts intents. The test reads
 * each one from Robolectric's started-service queue and hands it to the service itself. It then
 * polls TunnelState, which the tunnel updates from its own thread.
 */
package org.seldato.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class SeldaToServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The OS completes connections into the backlog without accept() being called, so the tunnel
     * sees this port as answering; the socket is closed in tearDown.
     */
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    @Before
    fun setUp() {
        FakeAndroidKeyStore.install()
        TunnelState.update("disconnected", "")
        // A null prepare result means VPN permission is already granted, so no consent screen is
        // needed.
        ShadowVpnService.setPrepareResult(null)
    }

    @After
    fun tearDown() {
        server.close()
        FakeAndroidKeyStore.uninstall()
    }

    private fun waitFor(state: String) {
        val end = System.currentTimeMillis() + 10_000
        while (TunnelState.state.value != state && System.currentTimeMillis() < end) Thread.sleep(50)
        // Polls every 50 ms for up to 10 s; on failure the state's detail is the assertion
        // message, so the error reason shows.
        assertEquals(TunnelState.detail.value, state, TunnelState.state.value)
    }

    private fun titles(): List<String?> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

    @Test
    fun connectSwitchCountryAndStop() {
        val closed = ServerSocket(0).run { close(); localPort }
        // FI points at the listening socket over udp, and SE at a closed port over tcp.
        val config =
            "[[server]]\ncountry = \"FI\"\nhost = \"127.0.0.1\"\nport = ${server.localPort}\ntransport = \"udp\"\n\n" +
                "[[server]]\ncountry = \"SE\"\nhost = \"127.0.0.1\"\nport = $closed\ntransport = \"tcp\"\n"
        app.getSharedPreferences("seldato", 0).edit().putString("config", config).putString("country", "FI").apply()
        ExcludedApps.save(app, setOf("com.example.bypass"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()

        activity.connect()
        val start = shadowOf(app).nextStartedService
        assertEquals(config, start.getStringExtra("config"))
        assertEquals("auto", start.getStringExtra("transport"))
        assertEquals("FI", start.getStringExtra("country"))
        // Built from the very intent the activity started, with flags 0 and start id 1.
        val service = Robolectric.buildService(SeldaToService::class.java, start).create().startCommand(0, 1).get()
        waitFor("connected")
        assertEquals("udp", TunnelState.activeTransport.value)
        assertEquals("FI", TunnelState.activeCountry.value)
        // The excluded package reaches the builder's disallowed list.
        assertEquals(listOf("com.example.bypass"), ShadowVpnBuilder.last!!.disallowed)
        assertEquals(listOf(s.connected), titles())

        // A chosen country with no server answering fails; it is never swapped for another.
        activity.selectCountry("SE", true)
        // Each later intent is handed to the service by hand with a new start id.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        waitFor("error")
        assertEquals("", TunnelState.activeCountry.value)

        activity.disconnect()
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 3)
        waitFor("disconnected")
        // A short pause, so any late updates from the tunnel thread land before the final checks.
        Thread.sleep(200)
        assertEquals("", TunnelState.activeTransport.value)
        // Stopping leaves no notification behind.
        assertTrue(titles().isEmpty())
    }
}
