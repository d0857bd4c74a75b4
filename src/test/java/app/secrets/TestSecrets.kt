package app.secrets

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * A secret of the tests' own in the 8-field '&' form: a fresh AES key, then id, secret, hmac,
 * code, crash url, api and data endpoints, each encrypted with it; every endpoint is under
 * [baseUrl], on 127.0.0.1.
 */
fun testSecret(keyBytes: Int = 32, baseUrl: String = "http://127.0.0.1:9"): String {
    // The key is always generated at 32 bytes; keyBytes then trims it, or zero-pads it past 32.
    val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().encoded
    val fields = listOf("client-1", "s3cret", "00ff", "C0DE", "$baseUrl/crash", baseUrl, "$baseUrl/results").map { text ->
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // Each field gets a fresh random IV, put in front of its ciphertext.
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        iv + cipher.doFinal(text.toByteArray())
    }
    // Eight Base64 fields joined by '&', key first.
    return (listOf(key.copyOf(keyBytes)) + fields).joinToString("&") { Base64.getEncoder().encodeToString(it) }
}
