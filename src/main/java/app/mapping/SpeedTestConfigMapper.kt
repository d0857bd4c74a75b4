/*
 * Builds a SpeedTestResult from a speed test plan by copying fields in three groups (identity,
 * endpoints and test parameters), then adding location and test mode. mapTo creates the result,
 * runs the three group methods on it, and converts the mode name to a TestMode. Server, DNS and
 * endpoint lists pass through mapServers, which turns each item into a host-and-port Endpoint. Any
 * exception inside mapTo is sent to the crash reporter and an empty SpeedTestResult is returned
 * instead, so a partly filled result never leaves mapTo.
 */
package app.mapping

import app.common.crash.CrashReporter
import app.core.model.Endpoint
import app.core.model.SpeedTestResult
import app.core.model.TestMode
import app.core.model.SpeedTestPlan as SpeedTestConfig
import app.measurement.model.TaskItem
import app.sdk.util.SdkUtils
import java.util.Locale

class SpeedTestConfigMapper(private val crashReporter: CrashReporter) {

    /**
     * Fills the given result in place. A null server item list leaves servers null rather than
     * empty.
     */
    fun mapIdentity(input: SpeedTestConfig, result: SpeedTestResult) {
        result.id = input.id
        result.servers = mapServers(input.testConfig.serverItems)
        result.connectionType = input.connectionType
        result.timestamp = input.timestamp
        result.ipAddress = input.ipAddress
        result.countryCode = input.countryCode
        result.sessionId = input.sessionId
    }

    fun mapTestParams(input: SpeedTestConfig, result: SpeedTestResult) {
        val speedTestConfig = input.testConfig
        result.dnsServers = mapServers(speedTestConfig.dnsItems)
        result.downloadSpeed = input.downloadSpeed
        result.uploadSpeed = input.uploadSpeed
        result.pingResult = input.pingResult
        result.jitter = input.jitter

        // Each value is chosen by the position of the generation returned for the type
        result.valueForCellularType0 = when (SdkUtils.getNetworkGeneration(0).ordinal) {
            0 -> speedTestConfig.valueForType0
            1 -> speedTestConfig.valueForType1
            2 -> speedTestConfig.valueForType2
            3 -> speedTestConfig.valueForType3
            4 -> speedTestConfig.valueForType4
            5 -> speedTestConfig.valueForType5
            else -> throw NoWhenBranchMatchedException()
        }
        result.valueForCellularType1 = when (SdkUtils.getNetworkGeneration(1).ordinal) {
            0 -> speedTestConfig.valueForType0
            1 -> speedTestConfig.valueForType1
            2 -> speedTestConfig.valueForType2
            3 -> speedTestConfig.valueForType3
            4 -> speedTestConfig.valueForType4
            5 -> speedTestConfig.valueForType5
            else -> throw NoWhenBranchMatchedException()
        }
        result.valueForCellularType2 = when (SdkUtils.getNetworkGeneration(2).ordinal) {
            0 -> speedTestConfig.valueForType0
            1 -> speedTestConfig.valueForType1
            2 -> speedTestConfig.valueForType2
            3 -> speedTestConfig.valueForType3
            4 -> speedTestConfig.valueForType4
            5 -> speedTestConfig.valueForType5
            else -> throw NoWhenBranchMatchedException()
        }
        result.valueForCellularType3 = when (SdkUtils.getNetworkGeneration(3).ordinal) {
            0 -> speedTestConfig.valueForType0
            1 -> speedTestConfig.valueForType1
            2 -> speedTestConfig.valueForType2
            3 -> speedTestConfig.valueForType3
            4 -> speedTestConfig.valueForType4
            5 -> speedTestConfig.valueForType5
            else -> throw NoWhenBranchMatchedException()
        }
        result.valueForCellularType8 = when (SdkUtils.getNetworkGeneration(8).ordinal) {
            0 -> speedTestConfig.valueForType0
            1 -> speedTestConfig.valueForType1
            2 -> speedTestConfig.valueForType2
            3 -> speedTestConfig.valueForType3
            4 -> speedTestConfig.valueForType4
            5 -> speedTestConfig.valueForType5
            else -> throw NoWhenBranchMatchedException()
        }
        // For example, if the generation returned for 13 has ordinal 3, this field stores
        // valueForType3.
        result.valueForCellularType13 = when (SdkUtils.getNetworkGeneration(13).ordinal) {
            0 -> speedTestConfig.valueForType0
            1 -> speedTestConfig.valueForType1
            2 -> speedTestConfig.valueForType2
            3 -> speedTestConfig.valueForType3
            4 -> speedTestConfig.valueForType4
            5 -> speedTestConfig.valueForType5
            else -> throw NoWhenBranchMatchedException()
        }
    }

    fun mapEndpoints(input: SpeedTestConfig, result: SpeedTestResult) {
        result.startTime = input.startTime
        result.endpoints = mapServers(input.testConfig.endpointItems)
        result.endTime = input.endTime
        result.taskType = input.taskType
        result.cellId = input.cellId
        result.isEnabled = input.isEnabled
        result.isBackground = input.isBackground
    }

    /**
     * Keeps order and size: a null list gives null, an empty list gives an empty list, and each
     * item becomes one Endpoint built from its host and port.
     */
    fun mapServers(taskItems: List<TaskItem>?): List<Endpoint>? {
        return taskItems?.map { Endpoint(it.host, it.port) }
    }

    fun mapTo(input: SpeedTestConfig): SpeedTestResult {
        return try {

            val result = SpeedTestResult()

            mapIdentity(input, result)
            mapEndpoints(input, result)
            mapTestParams(input, result)

            result.latitude = input.latitude
            result.longitude = input.longitude
            // Locale.US keeps the uppercasing independent of the device locale, where Turkish, for
            // example, would turn i into a dotted capital. A name that matches no TestMode entry
            // makes valueOf throw IllegalArgumentException, which is handled below.
            result.testMode = TestMode.valueOf(input.testConfig.testModeName.uppercase(Locale.US))
            result
        } catch (e: Exception) {
            // Returns a new default SpeedTestResult in place of the partly filled one, so no
            // half-mapped values reach the caller.
            crashReporter.reportException("SpeedTestConfigMapper: Cannot mapTo speedTestConfig object", e)
            SpeedTestResult()
        }
    }
}
