/*
 * Carries a redeem result: its number, a retried flag and error text.
 */
package org.seldato.app

data class RedeemView(val number: String, val retried: Boolean, val error: String)
