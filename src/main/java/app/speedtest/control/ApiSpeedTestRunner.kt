package app.speedtest.control

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.util.Log
import app.speedtest.control.probe.LatencyProbe
import app.speedtest.control.probe.ThroughputProbe
import app.speedtest.control.result.ResultDetails
import e.c.b.d.tasks.TaskEventForwarder
import sdk.device.export.json.ResultJsonWriter
import sdk.engine.test.SpeedTestRun
import speedtest.task.TaskState
import java.io.IOException

/**
 * Runs the speed test in this process on a thread of its own: pings the server, then downloads
 * and uploads for a fixed time each, reporting every step as a TaskState with the result so far to
 * the listeners of the test (kept by the server provider), and refreshing them once the run is
 * over. A start while a test runs joins it: this runner's listener hears the rest of that test. A
 * server that cannot be pinged ends the test there; a failed download or upload is flagged on its
 * states and the test goes on. Task events go to the event forwarder, the final result as JSON.
 */
class ApiSpeedTestRunner(
    private val eventForwarder: TaskEventForwarder,
    private val resultWriter: ResultJsonWriter,
    private val latencyProbe: LatencyProbe,
    private val throughputProbe: ThroughputProbe,
    private val serverProvider: ServerProvider
) : SpeedTestControl {

    /**
     * Pings sent before the transfers; 0 sends none, and the test then ends as a failed ping.
     */
    var pingCount = 5
    var downloadDurationMs = 5_000L
    var uploadDurationMs = 5_000L
    /**
     * 512 × 1024 × 1024 = 536,870,912 bytes, the download size asked of the server.
     */
    var downloadBytes = 512L * 1024 * 1024

    @Volatile
    private var listener: SpeedTestControl.ServiceStateListener? = null
    private var context: Context? = null

    override fun setListener(listener: SpeedTestControl.ServiceStateListener?) {
        // Removes the old listener from the running test, so a replaced one stops hearing it. The
        // new one joins only on start().
        this.listener?.let { serverProvider.listeners.remove(it) }
        this.listener = listener
    }

    /**
     * Nothing to bind in process: keeps the context for reading the connection, and tells the
     * listener the runner is there.
     */
    override fun bindService(context: Context) {
        // The application context, so no screen's context is held after the screen goes.
        this.context = context.applicationContext
        listener?.refresh()
    }

    override fun unbindService(context: Context) {
        this.context = null
    }

    override fun start(): Boolean {
        // Without a server, start() changes nothing and returns false.
        val endpoints = serverProvider.endpoints() ?: return false
        synchronized(serverProvider) {
            // A stopped test whose thread has not ended yet reports nothing more, so it cannot be
            // joined; start() refuses until it ends.
            if (serverProvider.isTestRunning() && SpeedTestRun.stopped) return false
            // Added before the running check, so a runner that joins hears the rest of the test.
            listener?.let { serverProvider.listeners.add(it) }
            // Joining starts no second thread.
            if (serverProvider.isTestRunning()) return true
            // Set inside the lock, so two starts cannot both launch a test.
            serverProvider.running = true
        }
        // Cleared only after this start has claimed the run.
        SpeedTestRun.stopped = false
        TaskState.reset()
        val result = ResultDetails(downloadDuration = downloadDurationMs, uploadDuration = uploadDurationMs)
        readConnection(context, result)
        // No result until the first measured ping of this run is reported.
        serverProvider.currentResult = null
        Thread({ run(endpoints, result) }, "speed-test").start()
        return true
    }

    private fun run(endpoints: ServerProvider.Endpoints, result: ResultDetails) {
        // Named after the result's start time: a time of 1000 gives "speedtest-1000".
        val taskId = "speedtest-${result.time}"
        eventForwarder.onTaskStarted(taskId)
        try {
            // A failed ping ends the run here; the finally block still clears running and
            // refreshes the listeners.
            if (!measureLatency(endpoints, result)) return
            report(TaskState.DL_PREPARING, result)
            report(TaskState.DL_STARTED, result)
            try {
                result.downloadSpeed = throughputProbe.download(endpoints.download(downloadBytes),
                    downloadDurationMs, { SpeedTestRun.stopped }) {
                    result.downloadSpeed = it
                    report(TaskState.DL_RUNNING, result)
                }
            } catch (e: IOException) {
                Log.w(TAG, "download failed", e)
                // The download error is flagged on DL_RUNNING and reported, and the test goes on
                // to the upload.
                TaskState.DL_RUNNING.setDidError()
                report(TaskState.DL_RUNNING, result)
            }
            // A stopped run skips the JSON event and JUST_COMPLETED.
            if (SpeedTestRun.stopped) return
            report(TaskState.UL_PREPARING, result)
            report(TaskState.UL_STARTED, result)
            try {
                val speed = throughputProbe.upload(endpoints.upload, uploadDurationMs, { SpeedTestRun.stopped }) {
                    result.uploadSpeed = it
                    report(TaskState.UL_RUNNING, result)
                }
                result.uploadSpeed = speed
            } catch (e: IOException) {
                Log.w(TAG, "upload failed", e)
                // The upload error is flagged on UL_PREPARING and UL_STARTED, and those two states
                // are reported again.
                TaskState.UL_PREPARING.setDidError()
                TaskState.UL_STARTED.setDidError()
                report(TaskState.UL_PREPARING, result)
                report(TaskState.UL_STARTED, result)
            }
            if (SpeedTestRun.stopped) return
            // The JSON event is sent before JUST_COMPLETED is reported.
            eventForwarder.onTaskEvent(taskId, resultWriter.write(result).toString())
            report(TaskState.JUST_COMPLETED, result)
        } finally {
            // Done under the lock start() takes: a start that got the lock first is in the list
            // and gets refreshed, and a later one begins a new test.
            val listeners = synchronized(serverProvider) {
                serverProvider.running = false
                serverProvider.listeners.toList().also { serverProvider.listeners.clear() }
            }
            eventForwarder.onTaskStopped(taskId)
            // Outside the lock, so a refresh that starts a test does not wait on it.
            listeners.forEach { it.refresh() }
        }
    }

    /**
     * Pings pingCount times and keeps the lowest round trip; false when no ping got through.
     */
    private fun measureLatency(endpoints: ServerProvider.Endpoints, result: ResultDetails): Boolean {
        report(TaskState.PING_RUNNING, result)
        for (i in 0 until pingCount) {
            // A stop between pings returns false without flagging an error.
            if (SpeedTestRun.stopped) return false
            try {
                val rtt = latencyProbe.measure(endpoints.ping)
                // Keeps the minimum, with -1 as not yet measured: 42, 35 and 51 ms leave 35.
                if (result.latency < 0 || rtt < result.latency) result.latency = rtt
                report(TaskState.PING_RUNNING, result)
            } catch (e: IOException) {
                Log.w(TAG, "ping failed", e)
            }
        }
        // No ping got through: the error is flagged on PING_RUNNING and the test ends.
        if (result.latency < 0) {
            TaskState.PING_RUNNING.setDidError()
            report(TaskState.PING_RUNNING, result)
            return false
        }
        return true
    }

    /**
     * The server provider gets the result from the first measured ping on, so a screen that
     * checks for a running test right after starting this one still sees none to re-attach to.
     */
    private fun report(state: TaskState, result: ResultDetails) {
        // A stopped run reports nothing, not even to the server provider.
        if (SpeedTestRun.stopped) return
        // Copies, so the later writes of this thread do not change what was handed out.
        if (result.latency >= 0) serverProvider.currentResult = result.copy()
        // Runs on the test thread; the copy-on-write set lets listeners be added or removed
        // meanwhile.
        serverProvider.listeners.forEach { it.onNewValue(state, result.copy()) }
    }

    companion object {
        private const val TAG = "ApiSpeedTestRunner"

        /**
         * Writes the active connection into the result: its type, and the mobile subtype and
         * name or the Wi-Fi SSID.
         */
        @Suppress("DEPRECATION")
        fun readConnection(context: Context?, result: ResultDetails) {
            // Without a context (not bound) or an active network, the result's connection fields
            // stay as they were.
            context ?: return
            val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val info = connectivity?.activeNetworkInfo ?: return
            result.connectionTypeInt = info.type
            if (info.type == ConnectivityManager.TYPE_MOBILE) {
                result.networkType = info.subtype
                result.networkName = info.extraInfo
            } else if (info.type == ConnectivityManager.TYPE_WIFI) {
                val wifi = context.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                // WifiManager gives the SSID in double quotes, so they are taken out.
                result.wifiSsid = wifi?.connectionInfo?.ssid?.replace("\"", "")
            }
        }
    }
}
