/*
 * Builds the report row of a download job from one SpeedMeasurement plus the job's identifiers,
 * stamped with the repository's current time when the mapping runs.
 */
package sdk.mobile.core.data.speed

import app.jobs.results.SpeedDownloadResult
import app.storage.DateTimeRepository
import sdk.mobile.core.data.test.SpeedMeasurement

/**
 * Turns a download run into the result a download job reports, timed when it is mapped.
 */
class SpeedMeasurementResultMapper(private val dateTimeRepository: DateTimeRepository) {

    /**
     * speed, trimmedSpeed and unreliable are computed properties, so they are evaluated here. The
     * per-thread lists become bracketed text, for example threadBytes [100, 200] gives
     * "[100,200]". The thread count is the size of threadBytes.
     */
    fun map(
        measurement: SpeedMeasurement,
        id: Long,
        taskId: Long,
        taskName: String,
        jobType: String,
        dataEndpoint: String
    ): SpeedDownloadResult = SpeedDownloadResult(
        id,
        taskId,
        taskName,
        jobType,
        dataEndpoint,
        dateTimeRepository.currentTimeMillis(),
        measurement.timeToStart,
        measurement.speed,
        measurement.trimmedSpeed,
        measurement.bytes,
        measurement.duration,
        measurement.threadBytes.joinToString(",", "[", "]"),
        measurement.threadTimes.joinToString(",", "[", "]"),
        measurement.name,
        measurement.ip,
        measurement.host,
        measurement.threadBytes.size,
        measurement.unreliable,
        measurement.events
    )
}
