package app.core

/**
 * Decodes an even-length hex string into a byte array, failing on any character
 * that is not a hex digit.
 */
object HexDecoder {

    @JvmStatic
    fun decode(hex: String): ByteArray {
        // Odd lengths are rejected before decoding. An empty string yields an empty array.
        require(hex.length % 2 == 0) { "Unexpected hex string: $hex" }

        val hexChars: CharArray = hex.toCharArray()
        var charIndex = 0
        val bytes = ByteArray(hex.length / 2)

        for (ignored in bytes.indices) {
            val digit1st = hexCodeOf(hexChars[charIndex++])
            val digit2nd = hexCodeOf(hexChars[charIndex++])
            // "a3" gives (10 shl 4) + 3 = 163, which is stored as byte -93.
            val byte: Int = (digit1st shl 4) + digit2nd
            // charIndex has moved two chars per byte, so charIndex / 2 - 1 is the index of the current
            // byte.
            bytes[charIndex / 2 - 1] = byte.toByte()
        }
        return bytes
    }

    private fun hexCodeOf(char: Char) = when (char.code) {
        in '0'.code..'9'.code -> char.code - '0'.code
        in 'a'.code..'f'.code -> char.code - 'a'.code + 10
        in 'A'.code..'F'.code -> char.code - 'A'.code + 10
        else -> throw IllegalArgumentException("Unexpected hex digit: $char")
    }
}

fun String.hexToByteArray(): ByteArray = HexDecoder.decode(this)
