/*
 * Encrypts a string with AES in CBC mode under a fixed built-in key and returns the ciphertext as
 * Base64 text.
 */
package analysis.sdk

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AesEncryptor {
    // The same 16 bytes serve as key and IV
    private val KEY_BYTES = "YOUR_AES_KEY_16B".toByteArray()
    private val KEY_SPEC = SecretKeySpec(KEY_BYTES, 0, 16, "AES")
    private val IV_SPEC = IvParameterSpec(KEY_BYTES, 0, 16)

    /**
     * A new Cipher is made on each call because Cipher instances hold state. Base64.DEFAULT wraps
     * lines, so the result can contain newlines.
     */
    fun encrypt(plainText: String): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        cipher.init(Cipher.ENCRYPT_MODE, KEY_SPEC, IV_SPEC)
        return Base64.encodeToString(cipher.doFinal(plainText.toByteArray()), Base64.DEFAULT)
    }
}
