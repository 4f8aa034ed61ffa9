/*
 * Drives MainActivity's calls into the core mobile API directly, without the UI, and uses
 * runBlocking to await its suspend functions. Each test stores a TOML server config in the
 * "seldato" preferences and builds the activity with Robolectric. It then uses Operator to issue
 * vouchers or publish releases and checks what the activity's calls return. A fake Android
 * keystore is installed before every test and removed after it, so device keys are made with it
 * and do not outlast the test.
 */
package org.seldato.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.seldato.core.mobile.Mobile
import org.seldato.core.mobile.Operator

/** The core's replacement as the app's own calls reach it. */
@RunWith(RobolectricTestRunner::class)
class CoreTest {
    @Before
    fun install() = FakeAndroidKeyStore.install()

    @After
    fun uninstall() = FakeAndroidKeyStore.uninstall()

    /**
     * One loopback [[server]] table; tests join several together to list more than one country.
     */
    private fun server(country: String, port: Int) = "[[server]]\ncountry = \"$country\"\nhost = \"127.0.0.1\"\nport = $port\ntransport = \"udp\"\n"

    private fun launch(config: String = server("FI", 1)): MainActivity {
        // Committed before the activity is built, so the activity finds the config when it is
        // created.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("seldato", Context.MODE_PRIVATE)
            .edit().putString("config", config).commit()
        return Robolectric.buildActivity(MainActivity::class.java).create().get()
    }

    @Test
    fun aVoucherRedeemsIntoAStoredNumberAndAnUnknownCodeIsRefused() = runBlocking {
        val app = launch()
        // The last argument is the device limit, two here.
        Operator.issueVoucher("GIFT-30", 30, 2)
        val redeemed = app.redeemVoucher("GIFT-30")
        assertEquals("", redeemed.error)
        // The redeemed number is also the one the activity stored.
        assertEquals(redeemed.number, app.loadAccountNumber())
        assertEquals("active", app.fetchAccount(redeemed.number)!!.state)
        // Redeeming the same code again is reported as a retry, not as an error.
        assertTrue(app.redeemVoucher("GIFT-30").retried)
        assertEquals(s.errInvalidToken, app.redeemVoucher("NO-SUCH-CODE").error)
    }

    @Test
    fun addedDevicesFillTheSlotsTheLimitIsRefusedAndRemovalFreesOne() = runBlocking {
        val app = launch()
        val config = app.loadConfig()
        Operator.issueVoucher("GIFT-2", 30, 2)
        val number = app.redeemVoucher("GIFT-2").number
        // A code held for another device, which that device's key submits.
        assertEquals("", app.addAnotherDevice().error)
        // The code just added shows up as the single live held code.
        val held = app.reconcileHeldCodes()!!.live.single()
        val other = KeystoreSecureStore(app, "other_device")
        // Submitted under a second key store, so it counts as a separate device.
        Mobile.submitEnrollment(config, other, held)
        // This device's own code, then a third device's: three submissions for two slots.
        val mine = app.addThisDevice()
        assertEquals("", mine.error)
        val third = KeystoreSecureStore(app, "third_device")
        // Minted with a ttl of 0, yet the refusal checked below is for the device limit.
        val late = Mobile.addDevice(config, number, 0L).token
        Mobile.submitEnrollment(config, third, late)
        // Decisions are asked for in this order: this device, then the held code, then the late
        // one, which is refused because both slots are already taken.
        assertTrue(app.awaitEnroll(mine.token)!!.approved)
        assertTrue(app.awaitEnroll(held)!!.approved)
        val refused = app.awaitEnroll(late)!!
        assertEquals("rejected" to true, refused.state to refused.deviceLimitReached)
        // Once the limit is reached, asking for this device again returns the limit message.
        assertEquals(s.errDeviceLimitReached, app.addThisDevice().error)

        val status = app.fetchDeviceStatus()!!
        // 2 of 2 slots are used and nothing is pending: both approved codes were spent and the
        // late one was refused.
        assertEquals(listOf(2L, 2L, 0L), listOf(status.devicesUsed, status.maxDevices, status.tokensPending))
        // A null result means the removal had no error; afterwards this device has no status,
        // while the other device still sees one device in use.
        assertNull(app.removeThisDevice())
        assertNull(app.fetchDeviceStatus())
        assertEquals(1L, Mobile.fetchDeviceStatus(config, other).devicesUsed)
    }

    @Test
    fun anUpdateIsOfferedOnlyForANewerReleaseAndUnsupportedBelowItsMinimum() = runBlocking {
        val app = launch()
        // Before any release is published, no update is offered.
        assertFalse(app.checkForUpdate()!!.available)
        Operator.publishRelease("0.1.9", "https://updates.invalid/0.1.9.apk", "09", "0.1.0")
        // Release 0.1.9 is not offered while 0.1.20 is, so versions are compared by numeric part;
        // as plain text, "0.1.9" would sort after "0.1.20".
        assertFalse(app.checkForUpdate()!!.available)
        Operator.publishRelease("0.1.20", "https://updates.invalid/0.1.20.apk", "20", "0.1.19")
        assertEquals(UpdateView(true, false, "0.1.20", "https://updates.invalid/0.1.20.apk", "20"), app.checkForUpdate())
        Operator.publishRelease("0.2.0", "https://updates.invalid/0.2.0.apk", "200", "0.1.20")
        // 0.2.0 needs at least 0.1.20, which is above the running version (the one that saw 0.1.20
        // as newer), so the app is flagged unsupported.
        assertTrue(app.checkForUpdate()!!.unsupported)
    }

    @Test
    fun theTunnelListsTheCountriesAndMeasuresAnOpenPortAndAClosedOne() = runBlocking {
        val loopback = InetAddress.getLoopbackAddress()
        // The socket is bound and closed at once, leaving a port with no listener.
        val closed = ServerSocket(0, 1, loopback).use { it.localPort }
        ServerSocket(0, 1, loopback).use { open ->
            val app = launch(server("FI", open.localPort) + server("SE", closed))
            // One line per country: the country's name and its milliseconds, or -1 when it cannot
            // be reached.
            val latencies = app.measureLatency().lines()
            assertEquals(listOf("FI", "SE"), TunnelState.countries.value)
            // The line itself is the failure message.
            assertTrue(latencies[0], latencies[0].matches(Regex("FI \\d+")))
            assertEquals("SE -1", latencies[1])
        }
    }
}
