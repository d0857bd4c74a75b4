package app.speedtest.ui

import app.speedtest.task.SpeedTestTask

/**
 * Carries the screen a saved result is handed back to.
 */
class SpeedTestHolder(val fragment: SpeedTestFragment) : SpeedTestTask.ResultListener
