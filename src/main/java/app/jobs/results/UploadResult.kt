package app.jobs.results

import app.measure.callback.JobResult

/**
 * An upload speed measurement; sizes in bytes, times in milliseconds, speeds in kbps.
 */
data class UploadResult(
    override val id: Long,
    override val taskId: Long,
    override val taskName: String,
    override val jobType: String,
    override val dataEndpoint: String,
    override val timeOfResult: Long,
    val uploadTimeResponse: Long,
    val uploadSpeed: Long,
    val trimmedUploadSpeed: Long,
    val uploadFileSize: Long,
    val uploadLastTime: Long?,
    val uploadFileSizes: String?,
    val uploadTimes: String?,
    val uploadIp: String,
    val uploadHost: String,
    val uploadThreadCount: Int,
    val uploadCdnName: String,
    val uploadUnreliability: Int,
    val uploadEvents: String?,
    val uploadMonitorType: Int,
    val uploadSpeedBuffer: Long,
    val uploadTrimmedSpeedBuffer: Long,
    val uploadTestDuration: Long
) : JobResult()
