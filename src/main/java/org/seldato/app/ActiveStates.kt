package org.seldato.app

/** The states in which the tunnel is up or coming up. */
val ACTIVE_STATES = setOf("connecting", "connected", "reconnecting", "blocking", "leak")
