package app.speedtest.ui

import app.connection.label.ScreenHelpers
import app.speedtest.control.SpeedTestControl
import app.speedtest.control.result.ResultDetails
import app.speedtest.model.SpeedTestResult
import app.speedtest.prefs.PreferencesManager
import meteor.test.and.grade.internet.connection.speed.Application
import sdk.engine.test.SpeedTestRun
import speedtest.task.TaskState

/**
 * Brings a runner's reports to the speed test screen on the main thread. A completed test enables
 * the card's close button and is saved when saving is on, once whichever screens followed it. A
 * test the screen still shows as running that the runner no longer runs ended without a result:
 * unless the user stopped it, the screen shows an error and resets.
 */
class TestResultListener(val fragment: SpeedTestFragment) : SpeedTestControl.ServiceStateListener {

    override fun refresh() {
        fragment.activity?.runOnUiThread {
            // Running means a state whose ordinal lies from PING_RUNNING through UL_RUNNING, both
            // included.
            val running = fragment.testState.ordinal in TaskState.PING_RUNNING.ordinal..TaskState.UL_RUNNING.ordinal
            // Only a screen that is still active is reset. The runner saying no test runs means
            // this one ended without a result.
            if (running && ScreenHelpers.isFragmentActive(fragment) && !Application.getServerProvider().isTestRunning()) {
                // Cleared even after a user stop, and in that case no error is shown.
                fragment.testState = TaskState.NOT_STARTED
                if (!SpeedTestRun.stopped) {
                    SpeedTestFragment.showTestError(fragment)
                    fragment.resetTest()
                }
            }
        }
    }

    override fun onNewValue(status: TaskState, result: ResultDetails) {
        fragment.activity?.runOnUiThread {
            // Reports that arrive once the screen is inactive are dropped.
            if (!ScreenHelpers.isFragmentActive(fragment)) return@runOnUiThread
            SpeedTestFragment.updateUi(fragment, SpeedTestResult(result), status)
            if (status == TaskState.JUST_COMPLETED) {
                fragment.closeCardButton.isEnabled = true
                fragment.closeCardButton.alpha = 1f
                // firstToSave lets only one screen save a given result.
                if (PreferencesManager.getInstance().saveResults && Application.getServerProvider().firstToSave(result)) {
                    SpeedTestFragment.saveResult(fragment)
                }
            }
        }
    }
}
