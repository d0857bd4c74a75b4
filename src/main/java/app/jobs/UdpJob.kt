/*
 * Loops over the UDP tests, opening a datagram socket for each, handing it to the test factory and
 * turning the measurement into a UdpResult. The result's host and address are stored for the task
 * before the listener gets it. A test that throws an IOException is reported through onError and
 * skipped, and the loop goes on; the job finishes after the last test either way.
 */
package app.jobs

import android.content.Context
import app.common.crash.CrashReporter
import app.jobs.results.UdpResult
import app.measure.callback.Job
import app.measure.callback.JobIdFactory
import app.sdk.core.data.telephony.TelephonyFactory
import app.storage.DateTimeRepository
import app.storage.SharedJobDataRepository
import java.io.IOException
import sdk.mobile.core.data.test.TestFactory
import sdk.mobile.core.platform.device.util.NetworkClientFactory

/**
 * Runs each UDP echo test of the config and reports one result per test, each under an id of its
 * own, after a pause of the config's test delay between two tests. A disabled UDP config, or one
 * without tests, runs nothing and reports ERROR_NO_TESTS.
 */
class UdpJob(
    private val context: Context,
    private val testFactory: TestFactory,
    private val dateTimeRepository: DateTimeRepository,
    private val networkClientFactory: NetworkClientFactory,
    private val telephonyFactory: TelephonyFactory,
    private val crashReporter: CrashReporter,
    private val sharedJobDataRepository: SharedJobDataRepository,
    private val jobIdFactory: JobIdFactory
) : Job(jobIdFactory) {

    private val jobName = JobType.UDP.name

    override fun getJobName(): String = jobName

    override fun execute(taskId: Long, taskName: String, dataEndpoint: String, isStartup: Boolean) {
        super.execute(taskId, taskName, dataEndpoint, isStartup)
        val config = task.config.measurementConfig.udpConfig
        // A disabled config is treated like an empty test list, so both cases end in
        // ERROR_NO_TESTS.
        val tests = if (config.enabled) config.tests else emptyList()
        if (tests.isEmpty()) {
            super.onFinish(taskId, taskName)
            listener?.onError(jobName, ERROR_NO_TESTS)
            return
        }
        tests.forEachIndexed { index, item ->
            if (index > 0) Thread.sleep(config.testDelayMillis.toLong())
            if (index > 0) jobId = jobIdFactory.newId()
            // Read before the test and again while building the result; a difference between the
            // two sets networkChanged.
            val networkType = telephonyFactory.create().getNetworkType()
            val measurement = try {
                testFactory.udp(item, networkClientFactory.openDatagramSocket(item.localPort, ECHO_WAIT_MS), ECHO_WAIT_MS)
            } catch (e: IOException) {
                crashReporter.report("[$taskName:$taskId] UDP test ${item.testName} failed", e)
                listener?.onError(jobName, e.toString())
                // Acts as continue: the next test still runs, and the id drawn for the failed test
                // is not used by any result.
                return@forEachIndexed
            }
            // providerName, traffic and events are left null; the times are joined as, e.g.,
            // [12,15,20].
            val result = UdpResult(
                jobId,
                taskId,
                taskName,
                jobName,
                this.dataEndpoint,
                dateTimeRepository.currentTimeMillis(),
                measurement.packetsSent,
                item.payloadLengthBytes,
                item.targetSendRateKbps,
                item.echoFactor.toFloat(),
                null,
                measurement.ip,
                measurement.host,
                measurement.sentTimes.joinToString(",", "[", "]"),
                measurement.receivedTimes.joinToString(",", "[", "]"),
                null,
                telephonyFactory.create().getNetworkType() != networkType,
                null,
                item.testName
            )
            sharedJobDataRepository.saveHost(taskId, measurement.host)
            sharedJobDataRepository.saveIp(taskId, measurement.ip)
            listener?.onResult(jobName, result)
        }
        super.onFinish(taskId, taskName)
    }

    companion object {
        /**
         * Used both when opening the socket and as the echo wait passed to the test.
         */
        private const val ECHO_WAIT_MS = 2000
        const val ERROR_NO_TESTS = "NO_TESTS"
    }
}
