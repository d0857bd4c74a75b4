package app.core.model

import app.measurement.model.TaskItem

/**
 * What a speed job asks SpeedTestConfigMapper to turn into a SpeedTestResult: the job's identity,
 * the measured values so far and the test settings, whose valueForType0..5 follow the order of
 * NetworkGeneration (2G, 3G, 4G, 5G, IWLAN, unknown).
 */
data class SpeedTestPlan(
    val id: Long,
    val testConfig: TestConfig,
    val connectionType: Int,
    val timestamp: Long,
    val ipAddress: String? = null,
    val countryCode: String? = null,
    val sessionId: String? = null,
    val downloadSpeed: Long = 0L,
    val uploadSpeed: Long = 0L,
    val pingResult: Long = 0L,
    val jitter: Long = 0L,
    val startTime: Long = timestamp,
    val endTime: Long = 0L,
    val taskType: String? = null,
    val cellId: Long = -1L,
    val isEnabled: Boolean = true,
    val isBackground: Boolean = true,
    val latitude: Double? = null,
    val longitude: Double? = null
) {
    /**
     * Test settings. Each item list may be null. valueForType0..5 hold one value per
     * NetworkGeneration, in the order given above: 2G first, unknown last.
     */
    data class TestConfig(
        val serverItems: List<TaskItem>?,
        val dnsItems: List<TaskItem>?,
        val endpointItems: List<TaskItem>?,
        val valueForType0: Long,
        val valueForType1: Long,
        val valueForType2: Long,
        val valueForType3: Long,
        val valueForType4: Long,
        val valueForType5: Long,
        val testModeName: String
    )
}
