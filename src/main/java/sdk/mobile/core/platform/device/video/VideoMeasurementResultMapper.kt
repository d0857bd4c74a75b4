/*
 * Maps a VideoMeasurement and the job's identity fields into one VideoResultItem by position. The
 * mapper holds no state, and each call builds a new item.
 */
package sdk.mobile.core.platform.device.video

import app.jobs.results.VideoResultRecord

/**
 * Turns a video fetch into the result a video job reports. What only a player can tell (codec,
 * frame size, stalls) stays at -1 or "".
 */
class VideoMeasurementResultMapper {

    /**
     * Arguments are positional, so inserting or moving one shifts every field after it. The rate
     * is bytes*8*1000/duration: 250000 bytes over 2000 ms gives 1000000. A duration of 0 or -1
     * gives -1 instead of a division by zero. The error field is 1 when the fetch recorded an
     * error and -1 otherwise.
     */
    fun map(
        measurement: VideoMeasurement,
        id: Long,
        taskId: Long,
        taskName: String,
        jobType: String,
        dataEndpoint: String,
        timeOfResult: Long,
        platform: String,
        quality: String,
        networkChanged: Boolean
    ): VideoResultRecord.VideoResultItem = VideoResultRecord.VideoResultItem(
        id, taskId, taskName, jobType, dataEndpoint, timeOfResult,
        measurement.responseTime,
        measurement.timeToFirstByte,
        -1, -1, -1, -1,
        "[]",
        "[{\"bytes\":${measurement.bytes}}]",
        platform,
        measurement.interfaceUsed,
        measurement.url,
        measurement.resourceLength,
        networkChanged,
        quality,
        false,
        measurement.host,
        measurement.ip,
        measurement.duration,
        if (measurement.duration > 0) measurement.bytes * 8 * 1000 / measurement.duration else -1,
        measurement.mime,
        -1, -1, "", -1, -1,
        measurement.timeToFirstByte.toDouble(),
        -1.0,
        measurement.duration.toDouble(),
        -1, -1, -1,
        "",
        if (measurement.error == null) -1 else 1,
        measurement.requestedLength
    )
}
