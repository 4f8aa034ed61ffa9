package org.seldato.app

import androidx.compose.ui.graphics.Color

/** Status colors for a tunnel state. */
object StatusPalette {
    /**
     * Kept private so callers pick colors by state name; [good] exposes this one.
     */
    private val connected = Color(0xFF6FD08C)
    private val idle = Color(0xFF9E938A)
    private val fault = Color(0xFFFF8A80)

    /** A state's tint: fault for error/leak, [attention] while in transition, [connected] green, else [idle]. */
    fun forState(state: String): Color = when (state) {
        "error", "leak" -> fault
        "connecting", "blocking", "reconnecting" -> attention()
        "connected" -> good()
        else -> idle
    }

    /** The connected color ([connected]). */
    fun good(): Color = connected

    /** The transitional color (also [forState]'s branch for in-progress states). */
    fun attention(): Color = Color(0xFFF5B168)
}
