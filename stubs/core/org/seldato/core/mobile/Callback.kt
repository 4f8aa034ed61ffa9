// Stand-in: replaces the core library's (org.seldato.core.mobile) tunnel callback interface.
package org.seldato.core.mobile

/** What the core asks of the app while a tunnel runs. */
interface Callback {
    /** Keeps the socket [fd] out of the VPN; false when the system refuses. */
    fun protect(fd: Long): Boolean

    /** Builds the tunnel interface; returns its file descriptor, or -1. */
    fun establish(address: String, gateway: String, dns: String, mtu: Long): Long

    fun onState(state: String, detail: String)
}
