package app.jobs.results

import app.measure.callback.JobResult

/**
 * A download speed measurement; sizes in bytes, times in milliseconds, speeds in kbps.
 */
data class SpeedDownloadResult(
    override val id: Long,
    override val taskId: Long,
    override val taskName: String,
    override val jobType: String,
    override val dataEndpoint: String,
    override val timeOfResult: Long,
    val tts: Long,
    val speed: Long,
    val speedTrimmed: Long,
    val size: Long,
    val downloadTime: Long?,
    val fileSizes: String?,
    val downloadTimes: String?,
    val cdn: String,
    val ip: String,
    val host: String,
    val threadCount: Int,
    val unreliable: Int,
    val events: String?
) : JobResult()
