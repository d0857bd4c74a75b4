package app.speedtest.callback

import app.speedtest.model.SpeedTestResult

/**
 * Receives a finished speed test result once it has been saved.
 */
interface ResultHandler {
    fun handleResult(result: SpeedTestResult)
}
