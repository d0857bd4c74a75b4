package sdk.engine.test

import speedtest.task.SpeedTestTask

/**
 * Stop flag of the speed test running in this process, whichever runner runs it (it is
 * SpeedTestTask.stopped): set it to make a running test end at its next check; a new run clears it.
 */
object SpeedTestRun {
    var stopped: Boolean
        get() = SpeedTestTask.stopped
        set(value) {
            SpeedTestTask.stopped = value
        }
}
