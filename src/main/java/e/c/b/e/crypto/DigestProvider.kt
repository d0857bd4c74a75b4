/*
 * Returns the first message digest the runtime supports, trying MD5, MD2, SHA-512 and then SHA-256
 * in that order. isAlgorithmSupported probes each one by requesting an instance and catching
 * NoSuchAlgorithmException.
 */
package e.c.b.e.crypto

import app.net.probe.HmacSigner
import app.common.crash.CrashReporter
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class DigestProvider(
    private val hmacSigner: HmacSigner,
    private val crashReporter: CrashReporter
) {
    fun getMessageDigest(): MessageDigest {
        if (isAlgorithmSupported("MD5")) return MessageDigest.getInstance("MD5")
        if (isAlgorithmSupported("MD2")) return MessageDigest.getInstance("MD2")
        if (isAlgorithmSupported("SHA-512")) return MessageDigest.getInstance("SHA-512")
        if (isAlgorithmSupported("SHA-256")) return MessageDigest.getInstance("SHA-256")
        // Reached only when none of the four algorithms is available.
        throw NoSuchAlgorithmException()
    }

    fun isAlgorithmSupported(algorithm: String): Boolean {
        try {
            MessageDigest.getInstance(algorithm)
        } catch (e: NoSuchAlgorithmException) {
            return false
        }
        return true
    }
}
