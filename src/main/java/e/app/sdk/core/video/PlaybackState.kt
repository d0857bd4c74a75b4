package e.app.sdk.core.video

/**
 * The player's playback states, plus UNKNOWN for a state the player does not name.
 */
enum class PlaybackState {
    BUFFERING,
    ENDED,
    IDLE,
    READY,
    /**
     * Fallback for any player state outside the four named above.
     */
    UNKNOWN
}
