package e.c.b.c.a.d

/**
 * Mobile generation with the faster 2G and 3G variants (EDGE, HSPA and the like) kept apart.
 */
enum class DetailedNetworkGeneration {
    TWO_G,
    TWO_G_P,
    THREE_G,
    THREE_G_P,
    FOUR_G,
    /**
     * The fallback for any network type not placed in a generation above.
     */
    UNKNOWN
}
