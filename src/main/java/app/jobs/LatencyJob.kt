/*
 * Plans with a single thread, keeps only the config's latency items whose host the plan returned,
 * tests each in turn and reports one LatencySummary. If no item is left, it logs the task,
 * finishes and reports NO_ENDPOINTS. After the tests, the host and IP of the first item with any
 * success are stored under the task id.
 */
package app.jobs

import android.content.Context
import app.common.crash.CrashReporter
import app.jobs.results.HttpResult
import app.jobs.results.LatencySummary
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
 * Measures the HTTP latency of every latency endpoint of the config, in the config's order.
 */
class LatencyJob(
    private val context: Context,
    private val testFactory: TestFactory,
    private val networkStateRepository: NetworkStateRepository,
    private val telephonyFactory: TelephonyFactory,
    private val speedTestConfigMapper: SpeedTestConfigMapper,
    private val latencyResultItemMapper: EntityMapper,
    private val sharedJobDataRepository: SharedJobDataRepository,
    private val dateTimeRepository: DateTimeRepository,
    private val networkTypeTrackerFactory: NetworkTypeTrackerFactory,
    private val crashReporter: CrashReporter,
    jobIdFactory: JobIdFactory
) : Job(jobIdFactory) {

    /**
     * Stored once, so getJobName, the summary and the error all use "LATENCY".
     */
    private val jobName = JobType.LATENCY.name

    override fun getJobName(): String = jobName

    override fun execute(taskId: Long, taskName: String, dataEndpoint: String, isStartup: Boolean) {
        super.execute(taskId, taskName, dataEndpoint, isStartup)
        val config = task.config.measurementConfig.speedTestConfig
        val tracker = networkTypeTrackerFactory.create()
        // The thread count is fixed at 1 here; only the plan's endpoints are used below.
        val plan = SpeedTestPlanning.plan(
            speedTestConfigMapper, jobId, config.pingConfig.latencyItems, 1,
            networkStateRepository.getActiveNetworkType(), dateTimeRepository.currentTimeMillis()
        )
        // Config order is kept: items for hosts a, b and c, with planned endpoints for c and a,
        // are tested as a then c. A null endpoint list keeps nothing.
        val items = config.pingConfig.latencyItems.filter { item -> plan.endpoints.orEmpty().any { it.host == item.host } }
        if (items.isEmpty()) {
            // The log line names the task and its id.
            crashReporter.log("[$taskName:$taskId] no latency endpoints")
            super.onFinish(taskId, taskName)
            listener?.onError(jobName, ERROR_NO_ENDPOINTS)
            return
        }
        // Items are measured one after another, each with the same count, timeout, delay and
        // maximum duration, the last widened to Long.
        val results = items.map { item ->
            val sample = testFactory.latency(
                item, config.latencyCount, config.latencyTimeoutMs, config.latencyDelayMs,
                config.latencyMaxDurationMs.toLong()
            )
            latencyResultItemMapper.toResult(sample) as HttpResult
        }
        // Checked once, after all the tests; any non-zero answer flags the whole summary as
        // unreliable.
        val unreliable = if (tracker.updateNetworkType() != 0) 1 else 0
        // The summary's time is taken after the tests, not at the start.
        val summary = LatencySummary(
            jobId, taskId, taskName, jobName, this.dataEndpoint, dateTimeRepository.currentTimeMillis(),
            unreliable, null, results
        )
        // The first item in config order with a success ratio above zero is used; if every item
        // failed, nothing is saved.
        results.firstOrNull { it.successRatio > 0f }?.let {
            sharedJobDataRepository.saveHost(taskId, it.host)
            sharedJobDataRepository.saveIp(taskId, it.ip)
        }
        super.onFinish(taskId, taskName)
        listener?.onResult(jobName, summary)
    }

    companion object {
        /**
         * Passed to listener.onError when no planned endpoint matches a latency item.
         */
        const val ERROR_NO_ENDPOINTS = "NO_ENDPOINTS"
    }
}
