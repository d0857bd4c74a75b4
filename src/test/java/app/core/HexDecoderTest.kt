/*
 * Checks HexDecoder.decode on mixed-case digits and the empty string, and that it rejects an odd
 * length and a non-hex digit with IllegalArgumentException.
 */
package app.core

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class HexDecoderTest {

    @Test
    fun decodesMixedCaseDigitsIntoBytes() {
        // Kotlin bytes are signed, so A3 (163) is expected as -93 and fF (255) as -1.
        assertArrayEquals(byteArrayOf(0x00, 0x7f, -93, -1), HexDecoder.decode("007fA3fF"))
        assertArrayEquals(ByteArray(0), HexDecoder.decode(""))
    }

    @Test(expected = IllegalArgumentException::class)
    fun rejectsOddLength() {
        HexDecoder.decode("abc")
    }

    @Test(expected = IllegalArgumentException::class)
    fun rejectsNonHexDigit() {
        HexDecoder.decode("0g")
    }
}
