/*
 * Keeps the last working tunnel config on disk as an AES-GCM encrypted blob, so the tunnel can be
 * brought back without the UI. refresh encrypts under the key from secretKey and replaces the
 * whole file through AtomicFile while it holds the store's monitor, which is the lock readers
 * take. The key never leaves the AndroidKeyStore; only the IV and ciphertext are written.
 */
package app.profile

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.DataOutputStream
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * The Always-on profile: the last working config, encrypted under a key in the AndroidKeyStore.
 * Readers lock the store while they read the file.
 */
class AlwaysOnProfileStore(context: Context) {
    /**
     * Lives in noBackupFilesDir, which auto backup skips.
     */
    val profileFile = AtomicFile(File(context.noBackupFilesDir, "always_on_profile.bin"))

    /**
     * Writes the config atomically as: version byte 1, IV length byte, ciphertext length int, IV,
     * ciphertext with its 128-bit GCM tag.
     */
    fun refresh(configText: String) {
        synchronized(this) {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // init is given no IV, so the provider makes a fresh one on every call; it is read
            // back from cipher.iv and stored beside the ciphertext, because decryption needs it.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey())
            val iv = cipher.iv
            // With NoPadding the ciphertext is the plaintext plus the 16-byte tag. A 300-byte
            // config gives 316 bytes, and with a 12-byte IV the file is 1+1+4+12+316 = 334 bytes.
            val cipherText = cipher.doFinal(configText.toByteArray(Charsets.UTF_8))
            // startWrite opens a side file, and the old profile stays readable until finishWrite
            // swaps the new one in. On any exception failWrite discards the side file and the
            // error is rethrown, so the previous profile survives.
            val stream = profileFile.startWrite()
            try {
                val data = DataOutputStream(stream)
                data.writeByte(1)
                data.writeByte(iv.size)
                data.writeInt(cipherText.size)
                data.write(iv)
                data.write(cipherText)
                data.flush()
                profileFile.finishWrite(stream)
            } catch (e: Exception) {
                profileFile.failWrite(stream)
                throw e
            }
        }
    }

    companion object {
        private const val KEY_ALIAS = "ne45_always_on_profile"

        /**
         * The app's AES key in the AndroidKeyStore, created on first use.
         */
        @Synchronized
        fun secretKey(): SecretKey {
            // load(null) must run before the AndroidKeyStore can be queried.
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
            // Reached only when no key is stored under KEY_ALIAS; generateKey stores the new key
            // there, so later calls return it. @Synchronized stops two first calls from each
            // generating a key.
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            generator.init(
                KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build(),
            )
            return generator.generateKey()
        }
    }
}
