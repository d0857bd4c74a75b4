/*
 * Network categories by generation, plus IWLAN and an UNKNOWN fallback; the companion object is
 * empty.
 */
package e.c.b.e.network

enum class NetworkType {
    TWO_G,
    THREE_G,
    FOUR_G,
    FIVE_G,
    IWLAN,
    UNKNOWN;

    companion object
}
