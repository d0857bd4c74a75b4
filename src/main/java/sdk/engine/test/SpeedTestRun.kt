package sdk.engine.test

/**
 * Stop flag of the speed test running in this process: set it to make a running test end at its
 * next check; a new run clears it.
 */
object SpeedTestRun {
    @JvmField
    @Volatile
    var stopped: Boolean = false
}
