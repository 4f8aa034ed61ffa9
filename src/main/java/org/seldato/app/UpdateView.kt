package org.seldato.app

/** An update-check result: an available release, an unsupported self-update, or neither. */
data class UpdateView(
    /** True when a newer release is available to install. */
    val available: Boolean,
    /** True when self-update is not supported for this install. */
    val unsupported: Boolean,
    val version: String,
    val url: String,
    val sha256: String,
)
