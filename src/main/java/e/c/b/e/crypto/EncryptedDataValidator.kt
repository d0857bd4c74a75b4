package e.c.b.e.crypto

import app.common.crash.CrashReporter
import java.nio.charset.Charset

class EncryptedDataValidator(
    private val encoder: Encoder,
    private val cryptor: AesCryptor
) {
    private val charset = Charset.forName("UTF-8")
    private var crashReporter: CrashReporter? = null
    fun isWellFormed(encryptedData: String): Boolean {
        val split = encryptedData.split("&").toTypedArray()
        return (split.size == 8)
    }
}
