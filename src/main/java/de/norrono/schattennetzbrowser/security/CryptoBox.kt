/*
 * Encrypts text with AES-GCM under a key derived from a password by PBKDF2-HMAC-SHA256. It returns
 * Base64 fields that carry everything decrypt needs except the password.
 */
package de.norrono.schattennetzbrowser.security

import android.util.Base64
import de.norrono.schattennetzbrowser.data.EncryptedPayload
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object CryptoBox {
    private val ITER = 210000
    fun encrypt(text: String, password: CharArray): EncryptedPayload {
        // Each call draws a fresh random salt and IV, so encrypting the same text twice gives
        // different output.
        val salt = ByteArray(16); SecureRandom().nextBytes(salt)
        val iv = ByteArray(12); SecureRandom().nextBytes(iv)
        val key = derive(password, salt, ITER)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        // The caller's password array is zeroed here, so the caller cannot reuse it for a later
        // call.
        val c = cipher.doFinal(text.toByteArray(Charsets.UTF_8)); password.fill('\u0000') // wipe the password from memory
        return EncryptedPayload(b64(c), b64(salt), b64(iv), ITER)
    }
    fun decrypt(e: EncryptedPayload, password: CharArray): String {
        val salt = unb64(e.salt)
        // The key is derived with the iteration count stored in the payload, so payloads written
        // before a change to ITER still decrypt.
        val key = derive(password, salt, e.iterations)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, unb64(e.iv)))
        // A wrong password or altered ciphertext makes GCM tag verification fail, and doFinal then
        // throws.
        val plain = cipher.doFinal(unb64(e.ciphertext)); password.fill('\u0000') // wipe the password from memory
        return String(plain, Charsets.UTF_8)
    }
    private fun derive(password: CharArray, salt: ByteArray, iterations: Int): SecretKeySpec {
        val spec = PBEKeySpec(password, salt, iterations, 256)
        return SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded, "AES")
    }
    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)
    private fun unb64(s: String) = Base64.decode(s, Base64.NO_WRAP)
}
