// Stand-in (tests and the start only): the device's VPN interface, which Robolectric lacks.
package org.seldato.app

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * A shadow of VpnService.Builder that records what the service asks for and hands back a
 * descriptor of a scratch file as the interface.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    /** What one Builder was given. */
    class Interface {
        val addresses = mutableListOf<String>()
        val routes = mutableListOf<String>()
        val dns = mutableListOf<String>()
        var mtu = 0
        val disallowed = mutableListOf<String>()
    }

    companion object {
        /** The interface last established, or null. */
        @Volatile var last: Interface? = null
    }

    @RealObject private lateinit var real: VpnService.Builder
    private val wanted = Interface()

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real.also { wanted.addresses += "$address/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = real.also { wanted.routes += "$address/$prefixLength" }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real.also { wanted.dns += address }

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder = real.also { wanted.mtu = mtu }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = real.also { wanted.disallowed += packageName }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        last = wanted
        val file = File.createTempFile("tun", null).apply { deleteOnExit() }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
    }
}
