package org.seldato.app

/**
 * Plain value holder for a minted activation code: `token` on success, `error` otherwise, and
 * the codes held for other devices.
 */
data class AddedView(val token: String, val error: String, val tokens: List<String> = emptyList())
