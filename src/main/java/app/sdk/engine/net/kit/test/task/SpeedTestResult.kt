package app.sdk.engine.net.kit.test.task

import app.sdk.engine.net.kit.test.result.TestResult

/**
 * What a speed test's tasks fill in: latency in ms and speeds in kbps (below 0: not measured), the
 * planned length of each transfer in ms, the connection type and network type last seen, and the
 * connection changes met in each phase.
 */
class SpeedTestResult(@JvmField var connectionType: Int) : TestResult() {

    enum class Phase { LATENCY, DOWNLOAD, UPLOAD }

    @JvmField var networkType = -1
    /**
     * Creation time in epoch ms, fixed when the result is made.
     */
    val time = System.currentTimeMillis()
    /**
     * Volatile: task threads write these values while other threads read them.
     */
    @Volatile var latency = -1L
    @Volatile var downloadSpeed = -1L
    @Volatile var uploadSpeed = -1L
    @Volatile var downloadDuration = 0L
    @Volatile var uploadDuration = 0L
    val connectionChanges = mutableListOf<Pair<Int, Phase>>()

    fun addConnectionChange(code: Int, phase: Phase) {
        connectionChanges += code to phase
    }
}
