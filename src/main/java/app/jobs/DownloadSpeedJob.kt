/*
 * execute runs in one pass: plan, choose a server, wait, download, map the result, save the host
 * and IP, then report. With no planned endpoint or no server found, it ends with NO_SERVER and
 * stores nothing.
 */
package app.jobs

import android.content.Context
import app.mapping.SpeedTestConfigMapper
import app.measure.callback.Job
import app.measure.callback.JobIdFactory
import app.measurement.mapper.EntityMapper
import app.sdk.core.data.telephony.TelephonyFactory
import app.storage.NetworkStateRepository
import app.storage.SharedJobDataRepository
import e.c.b.d.network.NetworkTypeTrackerFactory
import sdk.mobile.core.data.speed.SpeedMeasurementResultMapper
import sdk.mobile.core.data.test.TestFactory

/**
 * Measures the download speed from the nearest of the config's download servers. A change of
 * network during the test marks the result unreliable.
 */
class DownloadSpeedJob(
    private val context: Context,
    private val testFactory: TestFactory,
    private val speedTestConfigMapper: SpeedTestConfigMapper,
    private val latencyResultItemMapper: EntityMapper,
    private val speedMeasurementResultMapper: SpeedMeasurementResultMapper,
    private val sharedJobDataRepository: SharedJobDataRepository,
    private val telephonyFactory: TelephonyFactory,
    private val networkStateRepository: NetworkStateRepository,
    private val networkTypeTrackerFactory: NetworkTypeTrackerFactory,
    jobIdFactory: JobIdFactory
) : Job(jobIdFactory) {

    /**
     * Stored once, so getJobName, the result and the error all use "DOWNLOAD_SPEED".
     */
    private val jobName = JobType.DOWNLOAD_SPEED.name

    override fun getJobName(): String = jobName

    override fun execute(taskId: Long, taskName: String, dataEndpoint: String, isStartup: Boolean) {
        super.execute(taskId, taskName, dataEndpoint, isStartup)
        val config = task.config.measurementConfig.speedTestConfig
        val items = config.pingConfig.downloadItems
        // Created before planning, so a network change at any point in the run shows in
        // updateNetworkType below.
        val tracker = networkTypeTrackerFactory.create()
        // The plan takes the download items, the download thread count, the active network type
        // and the wall clock; only its endpoints and valueForNetworkType are used here.
        val plan = SpeedTestPlanning.plan(
            speedTestConfigMapper, jobId, items, config.downloadThreads, networkStateRepository.getActiveNetworkType(),
            System.currentTimeMillis()
        )
        // Server selection runs only when the plan has at least one endpoint, and it uses the
        // download latency threshold from the ping config.
        val server = if (plan.endpoints.isNullOrEmpty()) null else SpeedTestPlanning.selectServer(
            testFactory, latencyResultItemMapper, items, config, config.pingConfig.downloadLatencyThresholdMs
        )
        if (server == null) {
            // onFinish still runs before the error is reported.
            super.onFinish(taskId, taskName)
            listener?.onError(jobName, ERROR_NO_SERVER)
            return
        }
        // Blocks the calling thread for the configured delay before the test starts.
        Thread.sleep(config.downloadStartDelayMs)
        // The thread count is looked up for the current network type, read from a fresh telephony
        // repository, and truncated to Int, e.g. 3.7 gives 3.
        val threads = plan.valueForNetworkType(telephonyFactory.create().getNetworkType()).toInt()
        val measurement = testFactory.download(server, config, threads)
        var result = speedMeasurementResultMapper.map(measurement, jobId, taskId, taskName, jobName, this.dataEndpoint)
        // Any non-zero answer from the tracker marks the result unreliable; zero keeps the
        // mapper's value.
        if (tracker.updateNetworkType() != 0) {
            result = result.copy(unreliable = 1)
        }
        // The measured host and IP are stored under taskId in the shared job data.
        sharedJobDataRepository.saveHost(taskId, measurement.host)
        sharedJobDataRepository.saveIp(taskId, measurement.ip)
        super.onFinish(taskId, taskName)
        listener?.onResult(jobName, result)
    }

    companion object {
        /**
         * Passed to listener.onError when the plan has no endpoint or no server is selected.
         */
        const val ERROR_NO_SERVER = "NO_SERVER"
    }
}
