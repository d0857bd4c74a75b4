package app.measurement.model

/**
 * The UDP tests to run, whether UDP testing is on, and the pause between two tests in milliseconds.
 */
data class UdpConfig(
    val tests: List<UdpConfigItem>,
    val enabled: Boolean,
    val testDelayMillis: Int
)
