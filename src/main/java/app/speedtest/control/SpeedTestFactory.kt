package app.speedtest.control

import app.sdk.core.config.SdkConfig
import app.speedtest.control.probe.LatencyProbe
import app.speedtest.control.probe.ThroughputProbe
import app.speedtest.prefs.PreferencesManager
import e.c.b.d.tasks.TaskEventForwarder
import sdk.device.export.json.ResultJsonWriter

/**
 * What the speed test runners are built from.
 */
class SpeedTestFactory(
    val sdkConfig: SdkConfig,
    val preferences: PreferencesManager,
    val eventForwarder: TaskEventForwarder,
    val resultWriter: ResultJsonWriter,
    val latencyProbe: LatencyProbe,
    val throughputProbe: ThroughputProbe,
    val serverProvider: ServerProvider
)
