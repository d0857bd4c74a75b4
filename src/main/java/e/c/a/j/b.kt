package e.c.a.j

import java.security.NoSuchAlgorithmException

/**
 * The classic SDK's API-key decoder. That SDK is not part of this app, so no key is ever decoded:
 * b always fails as a missing cipher would.
 */
class b(private val cipher: a) {
    /**
     * Always throws, so callers must handle NoSuchAlgorithmException; encodedKey is never read.
     */
    fun b(encodedKey: String): String = throw NoSuchAlgorithmException("The classic SDK's key cipher is not available")
}
