/*
 * Checks only the shape of encrypted data: a string is well-formed when splitting on '&' gives
 * exactly eight parts, that is, seven separators.
 */
package e.c.b.e.crypto

import app.common.crash.CrashReporter
import java.nio.charset.Charset

class EncryptedDataValidator(
    val encoder: Encoder,
    val cryptor: AesCryptor
) {
    val charset = Charset.forName("UTF-8")
    var crashReporter: CrashReporter? = null
    fun isWellFormed(encryptedData: String): Boolean {
        val split = encryptedData.split("&").toTypedArray()
        return (split.size == 8)
    }
}
