/*
 * Converts between byte arrays and their string form, in both directions.
 */
package e.c.b.e.crypto

interface Encoder {
    fun decode(data: String): ByteArray

    fun encode(bytes: ByteArray): String
}
