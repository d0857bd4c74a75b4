/*
 * Checks SecretsInitialiser on secrets the test builds itself. Each field is encrypted with
 * AES-CBC under a fresh 256-bit key, prefixed with its IV, Base64-encoded, and joined with '&'
 * after the Base64 key. A well-formed secret decrypts into the expected ApiSecret, and one whose
 * key field is cut to five bytes yields none. In both cases the input string comes back unchanged
 * as encryptedApiSecrets.
 */
package app.secrets

import app.measurement.model.ApiSecret
import e.c.b.e.crypto.AesCryptor
import e.c.b.e.crypto.Base64Encoder
import e.c.b.e.crypto.EncryptedDataValidator
import e.c.b.e.crypto.MasterKeyDecoder
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecretsInitialiserTest {
    private val encoder = Base64Encoder()
    private val cryptor = AesCryptor(encoder, MasterKeyDecoder(encoder))
    /**
     * The initialiser gets a real cryptor and validator, so the check covers splitting, validation
     * and decryption together.
     */
    private val initialiser = SecretsInitialiser(cryptor, EncryptedDataValidator(encoder, cryptor))

    /**
     * A fresh random 256-bit (32-byte) AES key per test instance.
     */
    private val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().encoded
    private val expected = ApiSecret(
        "00ff", "client-1", "s3cret", "C0DE", "http://127.0.0.1:9/crash",
        "http://127.0.0.1:8080/api", "http://127.0.0.1:8080/data"
    )

    // Field order: key, id, secret, hmac, code, sentryUrl, api endpoint, data endpoint.
    private fun secretString(keyField: ByteArray) = listOf(
        expected.id, expected.secret, expected.hmac, expected.code,
        expected.sentryUrl, expected.apiEndpoint, expected.dataEndpoint
    ).map { encrypt(it) }.let { fields -> (listOf(keyField) + fields).joinToString("&") { b64(it) } }

    private fun encrypt(text: String): ByteArray {
        // A random 16-byte IV, the AES block size, is made for each field and stored in front of
        // its ciphertext, which is the layout the cryptor must read.
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        return iv + cipher.doFinal(text.toByteArray())
    }

    /**
     * Standard Base64 with padding, used for the key and for every field.
     */
    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    @Test
    fun wellFormedSecretDecryptsIntoApiSecretAndIsKeptAsStored() {
        val secret = secretString(key)

        val result = initialiser.initialiseSecrets(secret)

        assertEquals(expected, result.apiSecret)
        assertEquals(secret, result.encryptedApiSecrets)
    }

    @Test
    fun secretWithAnUnusableKeyGivesNoApiSecret() {
        // Five bytes is not a valid AES key length (16, 24 or 32), so the fields cannot be
        // decrypted with this key.
        val secret = secretString(key.copyOf(5))

        val result = initialiser.initialiseSecrets(secret)

        assertNull(result.apiSecret)
        // The stored string is returned even when no ApiSecret could be built.
        assertEquals(secret, result.encryptedApiSecrets)
    }
}
