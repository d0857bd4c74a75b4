package sdk.mobile.core.platform.device.video

/**
 * One fetch of a video resource. Times are in milliseconds from the request; -1 marks a step
 * that was not reached, and error names what stopped the fetch.
 */
data class VideoMeasurement(
    val url: String,
    val host: String,
    val ip: String,
    val interfaceUsed: String,
    val mime: String,
    val responseTime: Long,
    val timeToFirstByte: Long,
    val duration: Long,
    val bytes: Long,
    val resourceLength: Long,
    val requestedLength: Long,
    val error: String?
)
