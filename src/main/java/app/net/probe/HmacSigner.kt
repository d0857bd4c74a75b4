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
            val keyBytes: ByteArray = hmac.hexToByteArray()
            //return hmc sha256 of data using secret key
            val secretKey = SecretKeySpec(keyBytes, "HmacSHA256")
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(secretKey)
            // Each byte formats as two hex digits, so a 32-byte digest gives 64 characters.
            mac.doFinal(content).joinToString("") { "%02X".format(it) }.uppercase()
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
