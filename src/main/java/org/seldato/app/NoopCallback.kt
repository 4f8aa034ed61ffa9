package org.seldato.app

import org.seldato.core.mobile.Callback

// Callback for the measurement-only core. protect() always grants;
// establish() fails, since this core never brings a tunnel up.
internal object NoopCallback : Callback {
    /**
     * Always reports success, so every socket this core asks to protect counts as protected.
     */
    override fun protect(fd: Long): Boolean = true

    // A measurement-only core brings no tunnel up, so fail loudly.
    override fun establish(
        address: String,
        gateway: String,
        dns: String,
        mtu: Long,
    ): Long = throw IllegalStateException("measurement core does not establish a tunnel")

    /**
     * State changes are ignored here; nothing observes this core's lifecycle.
     */
    override fun onState(
        state: String,
        detail: String,
    ) {}
}
