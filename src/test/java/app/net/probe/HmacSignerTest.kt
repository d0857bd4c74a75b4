/*
 * Checks that HmacSigner, given an empty key or one with a non-hex character, returns an empty
 * signature and sends one report per failure to its crash reporter.
 */
package app.net.probe

import app.common.crash.CrashReporter
import org.junit.Assert.assertEquals
import org.junit.Test

class HmacSignerTest {

    @Test
    fun anEmptyOrMalformedKeySignsAsEmptyAndIsReported() {
        val reports = mutableListOf<String>()
        val signer = HmacSigner(object : CrashReporter {
            override fun initialise(apiSecret: String) = Unit
            override fun log(message: String) = Unit
            override fun report(message: String, throwable: Throwable?) {
                reports += message
            }
        })

        // "5eed0g" fails because "g" is not a hex digit.
        assertEquals(listOf("", ""), listOf("", "5eed0g").map { signer.sign(it, "body".toByteArray()) })
        assertEquals(2, reports.size)
    }
}
