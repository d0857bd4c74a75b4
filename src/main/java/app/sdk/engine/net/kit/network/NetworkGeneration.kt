package app.sdk.engine.net.kit.network

/**
 * Mobile generation of a telephony network type. The first six keep the order of NetworkType, and
 * callers switch on the ordinal, so new constants go at the end.
 */
enum class NetworkGeneration {
    TWO_G,
    THREE_G,
    FOUR_G,
    FIVE_G,
    IWLAN,
    UNKNOWN,
    /**
     * Kept last so the earlier ordinals, which callers switch on, do not move.
     */
    THREE_POINT5_G
}
