package app.speedtest.ui

import app.speedtest.task.SpeedTestTask

typealias TaskResultListener = SpeedTestHolder

/**
 * Carries the screen a saved result is handed back to.
 */
class SpeedTestHolder(val fragment: SpeedTestFragment) : SpeedTestTask.ResultListener
