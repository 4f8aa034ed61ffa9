// Stand-in: replaces the core library's (org.seldato.core.mobile) secret storage interface.
package org.seldato.core.mobile

/** Where the app keeps the core's secrets. */
interface SecureStore {
    fun store(data: ByteArray)

    /** The stored bytes; empty when nothing is stored. */
    fun load(): ByteArray

    fun delete()
}
