package app.net.probe

import app.common.crash.CrashReporter
import app.core.hexToByteArray
import java.security.NoSuchAlgorithmException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class HmacSigner(private val crashReporter: CrashReporter) {

    /**
     * Returns uppercase hex HMAC-SHA256 of content, keyed by the hex-decoded hmac string; an
     * unavailable algorithm, or an empty, malformed or rejected key yields an empty string.
     */
    fun sign(hmac: String, content: ByteArray): String {
        return try {
            val hmacDataBytes: ByteArray = hmac.hexToByteArray()
            //return hmc sha256 of data using secret key
            val secretHmacTest = SecretKeySpec(hmacDataBytes, "HmacSHA256")
            val sha256_HMAC_test = Mac.getInstance("HmacSHA256")
            sha256_HMAC_test.init(secretHmacTest)
            // Each byte formats as two hex digits, so a 32-byte digest gives 64 characters.
            sha256_HMAC_test.doFinal(content).joinToString("") { "%02X".format(it) }.uppercase()
        } catch (e: NoSuchAlgorithmException) {
            crashReporter.report("getDummyHmac() NoSuchAlgorithmException : $e")
            ""
        } catch (e: java.security.InvalidKeyException) {
            crashReporter.report("getDummyHmac() InvalidKeyException : $e")
            ""
        } catch (e: IllegalArgumentException) {
            crashReporter.report("getDummyHmac() IllegalArgumentException : $e")
            ""
        }
    }
}
