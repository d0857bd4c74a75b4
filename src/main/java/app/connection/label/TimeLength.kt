package app.connection.label

/**
 * Lengths of time in milliseconds.
 */
enum class TimeLength(private val lengthMillis: Long) {
    SECOND(1_000L),
    MINUTE(60_000L),
    HOUR(3_600_000L),
    DAY(86_400_000L);

    /**
     * All values are in ms; for example, DAY is 24 × HOUR = 86 400 000.
     */
    fun getLengthMillis(): Long = lengthMillis
}
