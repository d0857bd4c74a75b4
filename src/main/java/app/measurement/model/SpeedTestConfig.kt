package app.measurement.model

/**
 * Download, latency and upload test settings; times in milliseconds, chunk size in bytes.
 */
data class SpeedTestConfig(
    val downloadTimeoutMs: Int,
    val downloadMaxDurationMs: Int,
    val downloadMonitorIntervalMs: Int,
    val downloadTestDurationMs: Int,
    val downloadThreads: Int,
    val downloadStartDelayMs: Long,
    val latencyTimeoutMs: Int,
    val latencyCount: Int,
    val latencyMaxDurationMs: Int,
    val latencyIntervalMs: Int,
    val latencyDelayMs: Long,
    val uploadTimeoutMs: Int,
    val uploadTestDurationMs: Int,
    val uploadThreads: Int,
    val uploadStartDelayMs: Long,
    val uploadMonitorIntervalMs: Int,
    val uploadChunkingMethod: Int,
    val uploadChunkSize: Int,
    val pingConfig: PingConfig
)
