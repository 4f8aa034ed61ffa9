package org.seldato.app

// PLACEHOLDER until its issue lands (never done).

import android.content.Context
import android.net.VpnService

class SeldaToService : VpnService() {
    companion object {
        fun ensureChannel(context: Context) {}
    }
}
