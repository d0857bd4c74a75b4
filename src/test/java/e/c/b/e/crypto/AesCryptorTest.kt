/*
 * Encrypts a byte string with a freshly generated 256-bit AES key through AesCryptor and expects
 * decrypt with the same key to return the original bytes.
 */
package e.c.b.e.crypto

import javax.crypto.KeyGenerator
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AesCryptorTest {

    @Test
    fun decryptReadsWhatEncryptWrote() {
        val cryptor = AesCryptor(Base64Encoder(), MasterKeyDecoder(Base64Encoder()))
        // The key is random on each run, so the round trip does not depend on any fixed key.
        val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().encoded
        val clear = "https://127.0.0.1:8443/data".toByteArray()

        assertArrayEquals(clear, cryptor.decrypt(key, cryptor.encrypt(key, clear)))
    }
}
