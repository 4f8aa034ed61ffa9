/*
 * Runs a VPN connection for the app as a foreground service. onStartCommand picks the work from
 * the intent's action: STOP tears down, SET_TRANSPORT and SET_COUNTRY pass a switch to the live
 * tunnel, and any other start opens a new connection. All of these except leaving the foreground
 * run as tasks on one single-thread worker, so they happen in the order they arrive. The tunnel
 * reports back through the callback: it asks for sockets to be protected, has the device interface
 * built, and sends state changes to TunnelState and the status notification.
 */
package org.seldato.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import java.util.concurrent.Executors
import org.seldato.core.mobile.Callback
import org.seldato.core.mobile.Mobile
import org.seldato.core.mobile.Tunnel

/**
 * The VPN service: runs the core's tunnel off the main thread, builds the device's interface
 * for it, and shows its status in an ongoing notification.
 */
class SeldaToService : VpnService() {
    companion object {
        private const val CHANNEL = "vpn-status"
        private const val NOTIFICATION_ID = 1
        const val STOP = "org.seldato.app.STOP"
        const val SET_TRANSPORT = "org.seldato.app.SET_TRANSPORT"
        const val SET_COUNTRY = "org.seldato.app.SET_COUNTRY"

        /** Registers the status channel; call before any notification. */
        fun ensureChannel(context: Context) {
            // Notification channels exist only from API 26. Below that, notifications need none,
            // so nothing is registered.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            context.getSystemService(NotificationManager::class.java)
                ?.createNotificationChannel(NotificationChannel(CHANNEL, s.vpnServiceLabel, NotificationManager.IMPORTANCE_LOW))
        }
    }

    // One worker: connections, switches and the close run one after another.
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Set and cleared by connect and closeTunnel on the worker. iface is also set by establish, on
     * whatever thread the tunnel calls it.
     */
    private var tunnel: Tunnel? = null
    private var iface: ParcelFileDescriptor? = null

    /**
     * Written on the main thread by onStartCommand and stop, and read by onState on the tunnel's
     * callback thread, so it is volatile.
     */
    @Volatile private var running = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            STOP -> stop()
            // An intent without the extra is ignored, and with no tunnel the task does nothing.
            // Because the task queues behind any pending connect, a switch sent right after a
            // start reaches the new tunnel.
            SET_TRANSPORT -> intent.getStringExtra("transport")?.let { t -> worker.execute { tunnel?.setTransport(t) } }
            SET_COUNTRY -> intent.getStringExtra("country")?.let { c -> worker.execute { tunnel?.setCountry(c) } }
            // Connect, or replace the running connection; the system's own start (always-on VPN)
            // carries no extras, so the saved settings apply.
            else -> {
                // Each of the three values falls back to the saved setting on its own, so a start
                // that carries only "config" still uses the saved transport and country.
                val config = intent?.getStringExtra("config") ?: ConnectionSettings.config(this)
                val transport = intent?.getStringExtra("transport") ?: ConnectionSettings.transport(this)
                val country = intent?.getStringExtra("country") ?: ConnectionSettings.country(this)
                ensureChannel(this)
                // running is set before the notification is posted, so onState updates it from the
                // first callback on.
                running = true
                startForeground(NOTIFICATION_ID, notification("connecting", ""))
                worker.execute { connect(config, transport, country) }
            }
        }
        // START_STICKY lets the system restart the service with a null intent. That restart takes
        // the else branch and reconnects from the saved settings.
        return START_STICKY
    }

    private fun connect(config: String, transport: String, country: String) {
        // Closing first means a second start replaces the old tunnel and interface instead of
        // leaving them open.
        closeTunnel()
        try {
            tunnel = Mobile.newTunnel(config, KeystoreSecureStore(this), callback)
            tunnel?.connect(transport, country)
        } catch (e: Throwable) {
            // A failure while creating or connecting goes through the normal state path as
            // "error". A null message shows as an empty detail.
            callback.onState("error", e.message.orEmpty())
        }
    }

    private fun closeTunnel() {
        // Each close runs inside runCatching, so a tunnel that throws on close still lets the
        // interface close and both fields reset.
        runCatching { tunnel?.close() }
        tunnel = null
        runCatching { iface?.close() }
        iface = null
    }

    /** Disconnects: closes the tunnel and the interface, and leaves the foreground. */
    private fun stop() {
        // Cleared first so a late onState cannot post the notification again after it is removed.
        running = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        // The teardown is queued behind any running connect, so it closes the newest tunnel. The
        // shutdown in onDestroy still runs tasks that were already queued.
        worker.execute {
            closeTunnel()
            TunnelState.update("disconnected", "")
            TunnelState.setActiveTransport("")
            TunnelState.setActiveCountry("")
        }
        stopSelf()
    }

    /**
     * Losing the VPN permission, for example to another VPN app, is handled like a user
     * disconnect.
     */
    override fun onRevoke() = stop()

    override fun onDestroy() {
        worker.shutdown()
        super.onDestroy()
    }

    private val callback =
        object : Callback {
            // Protecting the tunnel's own socket keeps its traffic outside the VPN, so it does not
            // loop back into itself.
            override fun protect(fd: Long): Boolean = this@SeldaToService.protect(fd.toInt())

            override fun establish(address: String, gateway: String, dns: String, mtu: Long): Long {
                val builder =
                    Builder()
                        .addAddress(address, 32)
                        .addRoute("0.0.0.0", 0)
                        .addDnsServer(dns)
                        .setMtu(mtu.toInt())
                // The excluded apps bypass the tunnel; one uninstalled since is skipped.
                ExcludedApps.load(this@SeldaToService).forEach { runCatching { builder.addDisallowedApplication(it) } }
                val fd = builder.establish() ?: return -1L
                // The ParcelFileDescriptor is kept so that closeTunnel can close it. The tunnel
                // gets only the int descriptor number.
                iface = fd
                return fd.fd.toLong()
            }

            override fun onState(state: String, detail: String) {
                TunnelState.update(state, detail)
                val connected = state == "connected"
                // The active transport and country are published only while connected. Every other
                // state clears them to "".
                TunnelState.setActiveTransport(if (connected) tunnel?.activeTransport().orEmpty() else "")
                TunnelState.setActiveCountry(if (connected) tunnel?.activeCountry().orEmpty() else "")
                // Skipped once stopped, so the notification that stop removed does not come back.
                if (running) getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification(state, detail))
            }
        }

    private fun notification(state: String, detail: String): Notification {
        // Tapping the action sends STOP to this service. FLAG_IMMUTABLE is required for
        // PendingIntents from API 31.
        val stop =
            PendingIntent.getService(
                this, 0, Intent(this, SeldaToService::class.java).setAction(STOP), PendingIntent.FLAG_IMMUTABLE,
            )
        // Ongoing, so the user cannot swipe the status away while the service runs.
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(stateLabel(state))
            .setContentText(detail)
            .setOngoing(true)
            .addAction(0, s.disconnect, stop)
            .build()
    }
}

/** A tunnel state in the user's language, as the main screen names it. */
fun stateLabel(state: String): String =
    when (state) {
        "connected" -> s.connected
        "connecting" -> s.connecting
        "reconnecting" -> s.reconnecting
        "blocking" -> s.blocked
        "leak" -> s.leaked
        "error" -> s.failed
        else -> s.idle
    }
