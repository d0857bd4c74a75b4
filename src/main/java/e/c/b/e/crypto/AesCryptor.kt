package e.c.b.e.crypto

import java.nio.charset.Charset
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.experimental.xor

class AesCryptor(
    private val base64: Encoder,
    private val masterKey: MasterKeyDecoder
) {
    private val CHARSET = Charset.forName("UTF-8")

    fun decrypt(decryptionKey: ByteArray, encrypted: ByteArray): ByteArray {
        // The payload must hold at least 16 bytes, or copyOfRange throws.
        val iv = encrypted.copyOfRange(0, 16)
        val message = encrypted.copyOfRange(16, encrypted.size)

        val ivSpec = IvParameterSpec(iv)
        val keySpec = SecretKeySpec(decryptionKey, "AES")

        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
        // doFinal strips the PKCS7 padding, and a wrong key or IV can show up here as
        // BadPaddingException.
        return cipher.doFinal(message)
    }

    fun decryptApiKey(encryptedApiKey: String, obfuscatedKey: String): String {
        // Even and odd bytes of the decoded master key are XOR-ed pairwise into the Base64 AES key
        val realMasterKey = masterKey.base64.decode(obfuscatedKey)
        // Rounds the length down to even, so an odd trailing byte is dropped; for example, 7 bytes
        // give indices 0..5.
        val indices = 0 until (realMasterKey.size / 2 * 2)
        // Indices 0, 2, 4 go to firstHalf and 1, 3, 5 go to secondHalf, so both halves have the
        // same length.
        val firstHalf = indices.filter { it % 2 == 0 }.map { realMasterKey[it] }.toByteArray()
        val secondHalf = indices.filter { it % 2 == 1 }.map { realMasterKey[it] }.toByteArray()

        val firstHalfIndices = 0 until (firstHalf.size)
        val secondHalfIndices = 0 until (secondHalf.size)

        val aesKey = firstHalfIndices.map {
            // Because the halves are equal in length, it % secondHalf.size equals it, and bytes
            // [a,b,c,d] become [a xor b, c xor d].
            firstHalf[it] xor secondHalf[secondHalfIndices.elementAt(it % secondHalf.size)]
        }.toByteArray()

        // The XOR result is read as UTF-8 Base64 text and decoded into the raw AES key bytes.
        val aesKeyWordArray = base64.decode(String(aesKey, Charsets.UTF_8))
        val encryptedWordArray = base64.decode(encryptedApiKey)

        return String(decrypt(aesKeyWordArray, encryptedWordArray), Charsets.UTF_8)
    }

    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun encrypt(encryptionKey: ByteArray, clear: ByteArray): ByteArray {
        val iv = ByteArray(16)
        val rand = SecureRandom()
        rand.nextBytes(iv)
        val keySpec = SecretKeySpec(encryptionKey, "AES/CBC/PKCS7Padding")
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        // No IvParameterSpec is passed, so the provider draws the IV from rand, and that IV is not
        // returned.
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, rand)
        // The random block is encrypted in front of the data, so its ciphertext serves as the IV in decrypt()
        val both = ByteArray(clear.size + iv.size)
        System.arraycopy(iv, 0, both, 0, iv.size)
        System.arraycopy(clear, 0, both, iv.size, clear.size)
        // The output covers the 16 prefixed bytes plus padding; for example, 5 clear bytes become
        // 21 and are padded to 32.
        return cipher.doFinal(both)
    }
}
