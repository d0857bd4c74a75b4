package app.sdk.engine.net.kit

import app.speedtest.control.probe.LatencyProbe
import app.speedtest.control.probe.ThroughputProbe

/** What the speed test's tasks measure with: one latency probe and one throughput probe. */
class Engine private constructor() {
    val latencyProbe = LatencyProbe()
    val throughputProbe = ThroughputProbe()

    companion object {
        // Created with the companion, so every caller shares one latency probe and one throughput
        // probe.
        private val instance = Engine()

        @JvmStatic
        fun getInstance(): Engine = instance
    }
}
