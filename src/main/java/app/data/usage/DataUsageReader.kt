package app.data.usage

/**
 * Bytes an app (by its uid) has received and sent since the device booted; a negative count means
 * the device does not keep one.
 */
interface DataUsageReader {
    /**
     * Counts are cumulative since boot. Take a difference of two reads for a period, after
     * checking for negatives.
     */
    fun rxBytes(uid: Int): Long

    fun txBytes(uid: Int): Long
}
