package app.speedtest.callback

/**
 * Told when a speed test has been started from the screen.
 */
interface TestStateListener {
    fun onSpeedTestStarted()
}
