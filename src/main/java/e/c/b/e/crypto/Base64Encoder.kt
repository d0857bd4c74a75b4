/*
 * Encoder backed by Android Base64 with NO_WRAP, so the encoded text has no line breaks.
 */
package e.c.b.e.crypto

import android.util.Base64

class Base64Encoder : Encoder {
    override fun decode(data: String): ByteArray = Base64.decode(data, Base64.NO_WRAP)

    override fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
}
