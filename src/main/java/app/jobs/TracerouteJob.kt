/*
 * Runs one traceroute per configured destination. execute first checks the native library and the
 * destination list, then calls trace for each destination. trace binds a fresh Collector as the
 * StreamTester listener, starts the run, and blocks on the collector's latch until an ending
 * callback arrives or a limit computed from the config passes. The collector's fields become the
 * TracerouteResult, and its address is stored for the task before the listener gets the result.
 */
package app.jobs

import android.content.Context
import app.common.crash.CrashReporter
import app.jobs.results.TracerouteResult
import app.measure.callback.Job
import app.measure.callback.JobIdFactory
import app.measurement.model.TraceRouteConfig
import app.net.probe.HostResolver
import app.sdk.core.data.telephony.TelephonyFactory
import app.storage.DateTimeRepository
import app.storage.SharedJobDataRepository
import app.stream.StreamEventListener
import app.stream.StreamTester
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import sdk.mobile.core.platform.device.util.NetworkClientFactory

/**
 * Traces the route to each destination of the config through the native traceroute library and
 * reports one result per destination, each under an id of its own. When the library cannot be
 * loaded the job reports ERROR_LIBRARY, and without destinations ERROR_NO_DESTINATIONS, and
 * traces nothing.
 */
class TracerouteJob(
    private val context: Context,
    private val dateTimeRepository: DateTimeRepository,
    private val traceroute: StreamTester,
    private val networkClientFactory: NetworkClientFactory,
    private val hostResolver: HostResolver,
    private val resourceGetterFactory: NetworkClientFactory,
    private val telephonyFactory: TelephonyFactory,
    private val sharedJobDataRepository: SharedJobDataRepository,
    private val crashReporter: CrashReporter,
    private val jobIdFactory: JobIdFactory
) : Job(jobIdFactory) {

    private val jobName = JobType.TRACEROUTE.name

    override fun getJobName(): String = jobName

    /**
     * The base execute runs first; task, listener and dataEndpoint, used below, are inherited from
     * Job.
     */
    override fun execute(taskId: Long, taskName: String, dataEndpoint: String, isStartup: Boolean) {
        super.execute(taskId, taskName, dataEndpoint, isStartup)
        val config = task.config.measurementConfig.traceRouteConfig
        // In both early exits onFinish comes before onError, and no result is reported.
        if (!traceroute.init()) {
            crashReporter.log("[$taskName:$taskId] traceroute library not loaded")
            super.onFinish(taskId, taskName)
            listener?.onError(jobName, ERROR_LIBRARY)
            return
        }
        if (config.dest.isEmpty()) {
            super.onFinish(taskId, taskName)
            listener?.onError(jobName, ERROR_NO_DESTINATIONS)
            return
        }
        // The first destination keeps the job's starting id and each later one draws a new id, so
        // three destinations use three distinct ids.
        config.dest.forEachIndexed { index, dest ->
            if (index > 0) jobId = jobIdFactory.newId()
            val result = trace(dest, config, taskId, taskName)
            result.ipAddress?.let { sharedJobDataRepository.saveIp(taskId, it) }
            listener?.onResult(jobName, result)
        }
        super.onFinish(taskId, taskName)
    }

    private fun trace(dest: String, config: TraceRouteConfig, taskId: Long, taskName: String): TracerouteResult {
        // A new Collector per destination keeps one run's hops and events out of the next. It is
        // set as listener before start so that no callback is lost.
        val collector = Collector()
        traceroute.setListener(collector)
        val ip = hostResolver.resolve(dest).ip
        traceroute.start(
            dest, ip, false, config.maxtries, config.minHitCount, config.hopInterval.toLong(),
            config.icmpTimeout.toLong(), false
        )
        // The wait limit in milliseconds: maxtries 3, minHitCount 2, icmpTimeout 1000 and
        // hopInterval 200 give 3 × 2 × 1200 = 7200.
        val limitMs = config.maxtries.toLong() * config.minHitCount * (config.icmpTimeout + config.hopInterval)
        // await returns false when no ending callback arrived in time; the run is then logged as a
        // TIMEOUT event carrying the limit, and stopped.
        if (!collector.done.await(limitMs, TimeUnit.MILLISECONDS)) {
            collector.event("TIMEOUT", "$limitMs")
            traceroute.stop()
        }
        traceroute.setListener(null)
        // When no callback supplied them, the destination string and the address resolved before
        // start stand in for endpoint and ipAddress.
        return TracerouteResult(
            jobId, taskId, taskName, jobName, this.dataEndpoint, dateTimeRepository.currentTimeMillis(),
            collector.hops, collector.events, collector.endpoint ?: dest, collector.ipAddress ?: ip
        )
    }

    /**
     * Gathers one run: the hops JSON, every other callback as an event, and the end of the run.
     */
    private inner class Collector : StreamEventListener {
        /**
         * Counted down by onPaused, onError and onReset. The first of these releases trace, and
         * later ones leave the count at zero.
         */
        val done = CountDownLatch(1)
        val events = JSONArray()
        var hops = JSONArray()
        var endpoint: String? = null
        var ipAddress: String? = null

        /**
         * Synchronized because both the callbacks and trace's timeout path add to events.
         */
        @Synchronized
        fun event(name: String, message: String) {
            events.put(JSONObject().put("name", name).put("message", message).put("time", dateTimeRepository.currentTimeMillis()))
        }

        /**
         * Callbacks are logged under the names given here, not their own: onStarted as PROGRESS,
         * onResumed as START, onPaused as FINISH, onError as STOP and onReset as ERROR.
         */
        override fun onStarted(message: String) = event("PROGRESS", message)

        override fun onResumed(message: String) = event("START", message)

        override fun onPaused(message: String) {
            event("FINISH", message)
            done.countDown()
        }

        /**
         * onStopped and onProgress log no event; their messages are kept as the traced endpoint
         * and its address.
         */
        override fun onStopped(message: String) {
            endpoint = message
        }

        override fun onError(message: String) {
            event("STOP", message)
            done.countDown()
        }

        override fun onReset(message: String) {
            event("ERROR", message)
            done.countDown()
        }

        override fun onProgress(progress: String) {
            ipAddress = progress
        }

        /**
         * A message that is not a JSON array is kept as the single string element of hops rather
         * than dropped.
         */
        override fun onCompleted(message: String) {
            hops = try {
                JSONArray(message)
            } catch (e: Exception) {
                JSONArray().put(message)
            }
        }
    }

    companion object {
        const val ERROR_LIBRARY = "TRACEROUTE_LIBRARY_NOT_LOADED"
        const val ERROR_NO_DESTINATIONS = "NO_DESTINATIONS"
    }
}
