package org.seldato.app

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.seldato.core.mobile.SecureStore

/**
 * Bytes kept encrypted in the app's private files, with AES-GCM under a key that stays in the
 * device's keystore (one alias per name).
 */
class KeystoreSecureStore(private val context: Context, private val name: String = "device_key") : SecureStore {
    private val alias = "seldato-$name"
    private val file: File get() = File(context.filesDir, "$name.sealed")

    private fun key(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generator.generateKey()
    }

    override fun store(data: ByteArray) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key())
        // The 12-byte IV first, then the ciphertext with its tag.
        file.writeBytes(cipher.iv + cipher.doFinal(data))
    }

    /** The stored bytes, or an empty array when nothing is stored. */
    override fun load(): ByteArray {
        if (!file.exists()) return ByteArray(0)
        val sealed = file.readBytes()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, sealed, 0, 12))
        return cipher.doFinal(sealed, 12, sealed.size - 12)
    }

    override fun delete() {
        file.delete()
    }
}
