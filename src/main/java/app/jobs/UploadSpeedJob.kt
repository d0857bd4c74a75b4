/*
 * Builds a speed plan over the upload items, picks a server by latency, waits the start delay, and
 * then runs the upload. The upload uses the plan's connection count for the current network
 * generation, and the outcome is reported as an UploadResult. A network type tracker is created at
 * the start and checked after the upload; a change marks the result unreliable.
 */
package app.jobs

import android.content.Context
import app.common.crash.CrashReporter
import app.jobs.results.UploadResult
import app.mapping.SpeedTestConfigMapper
import app.measure.callback.Job
import app.measure.callback.JobIdFactory
import app.measurement.mapper.EntityMapper
import app.sdk.core.data.telephony.TelephonyFactory
import app.storage.DateTimeRepository
import app.storage.NetworkStateRepository
import app.storage.SharedJobDataRepository
import e.c.b.d.network.NetworkTypeTrackerFactory
import sdk.mobile.core.data.test.TestFactory

/**
 * Measures the upload speed to the nearest of the config's upload servers. The speed counts the
 * bodies the server has answered within the test time, so the buffered and plain speeds are the
 * same figure.
 */
class UploadSpeedJob(
    private val context: Context,
    private val testFactory: TestFactory,
    private val speedTestConfigMapper: SpeedTestConfigMapper,
    private val latencyResultItemMapper: EntityMapper,
    private val sharedJobDataRepository: SharedJobDataRepository,
    private val telephonyFactory: TelephonyFactory,
    private val networkStateRepository: NetworkStateRepository,
    private val dateTimeRepository: DateTimeRepository,
    private val networkTypeTrackerFactory: NetworkTypeTrackerFactory,
    private val crashReporter: CrashReporter,
    jobIdFactory: JobIdFactory
) : Job(jobIdFactory) {

    private val jobName = JobType.UPLOAD_SPEED.name

    override fun getJobName(): String = jobName

    override fun execute(taskId: Long, taskName: String, dataEndpoint: String, isStartup: Boolean) {
        super.execute(taskId, taskName, dataEndpoint, isStartup)
        val config = task.config.measurementConfig.speedTestConfig
        val items = config.pingConfig.uploadItems
        val tracker = networkTypeTrackerFactory.create()
        // The plan's id is this job's id, and its connection count is uploadThreads. A plan
        // without endpoints skips server selection and goes straight to the no-server error.
        val plan = SpeedTestPlanning.plan(
            speedTestConfigMapper, jobId, items, config.uploadThreads, networkStateRepository.getActiveNetworkType(),
            dateTimeRepository.currentTimeMillis()
        )
        val server = if (plan.endpoints.isNullOrEmpty()) null else SpeedTestPlanning.selectServer(
            testFactory, latencyResultItemMapper, items, config, config.pingConfig.uploadLatencyThresholdMs
        )
        if (server == null) {
            crashReporter.log("[$taskName:$taskId] no upload server answered")
            super.onFinish(taskId, taskName)
            // Shares its no-server error code with DownloadSpeedJob.
            listener?.onError(jobName, DownloadSpeedJob.ERROR_NO_SERVER)
            return
        }
        // Blocks this thread for uploadStartDelayMs before the upload begins.
        Thread.sleep(config.uploadStartDelayMs)
        // Looked up for the network generation in use when the upload starts, which is after the
        // delay.
        val threads = plan.valueForNetworkType(telephonyFactory.create().getNetworkType()).toInt()
        val measurement = testFactory.upload(server, config, threads)
        // A non-zero answer from updateNetworkType forces 1, whatever the measurement itself
        // reported.
        val unreliable = if (tracker.updateNetworkType() != 0) 1 else measurement.unreliable
        // The thread count is the length of threadBytes, and speed and trimmedSpeed fill both the
        // plain and the buffered speed fields.
        val result = UploadResult(
            jobId,
            taskId,
            taskName,
            jobName,
            this.dataEndpoint,
            dateTimeRepository.currentTimeMillis(),
            measurement.timeToStart,
            measurement.speed,
            measurement.trimmedSpeed,
            measurement.bytes,
            measurement.duration,
            measurement.threadBytes.joinToString(",", "[", "]"),
            measurement.threadTimes.joinToString(",", "[", "]"),
            measurement.ip,
            measurement.host,
            measurement.threadBytes.size,
            measurement.name,
            unreliable,
            measurement.events,
            config.uploadChunkingMethod,
            measurement.speed,
            measurement.trimmedSpeed,
            config.uploadTestDurationMs.toLong()
        )
        sharedJobDataRepository.saveHost(taskId, measurement.host)
        sharedJobDataRepository.saveIp(taskId, measurement.ip)
        // As on the error path, onFinish runs before the listener hears the outcome, and only
        // after host and address are stored.
        super.onFinish(taskId, taskName)
        listener?.onResult(jobName, result)
    }
}
