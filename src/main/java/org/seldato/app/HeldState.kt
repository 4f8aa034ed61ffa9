package org.seldato.app

/**
 * The held codes as shown: the confirmed ones, how many still wait for the account to show
 * them, and whether one was given up on.
 */
data class HeldState(val live: List<String>, val waiting: Int, val abandoned: Boolean) {
    companion object {
        fun of(codes: List<HeldCode>, abandoned: Boolean): HeldState =
            HeldState(codes.filter { it.confirmed }.map { it.token }, codes.count { !it.confirmed }, abandoned)
    }
}
