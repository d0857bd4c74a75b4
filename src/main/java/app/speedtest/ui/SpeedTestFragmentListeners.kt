package app.speedtest.ui

import android.view.View
import android.view.ViewTreeObserver
import android.widget.CheckBox
import app.connection.label.Analytics
import app.speedtest.callback.ReadyCallback
import app.speedtest.model.performance.PerformanceCalculator
import app.speedtest.prefs.PreferencesManager
import meteor.test.and.grade.internet.connection.speed.Application
import meteor.test.and.grade.internet.connection.speed.database.SpeedTestDatabase

/**
 * Start button: runs a test.
 */
class StartClickListener(private val fragment: SpeedTestFragment) : View.OnClickListener {
    override fun onClick(v: View?) = fragment.startTest()
}

/**
 * "Test again" button under a result: runs another test.
 */
class StartAgainClickListener(private val fragment: SpeedTestFragment) : View.OnClickListener {
    override fun onClick(v: View?) = fragment.startTest()
}

/**
 * "Add more" button: the app picker it leads to is not part of this app, so the tap is only
 * recorded.
 */
class AddMoreClickListener(private val fragment: SpeedTestFragment) : View.OnClickListener {
    /**
     * Only the event is recorded. Nothing opens.
     */
    override fun onClick(v: View?) = Analytics.trackEvent("speedtest_fragment", "add_more_apps", "")
}

/**
 * Close button of the result card: back to the start screen.
 */
class CloseCardClickListener(private val fragment: SpeedTestFragment) : View.OnClickListener {
    override fun onClick(v: View?) = fragment.resetTest()
}

/**
 * On the first layout with a size: takes the screen size from the fragment's view, puts the
 * result card just below the screen, resets the test views and brings the intro circles in.
 */
class CardLayoutListener(private val fragment: SpeedTestFragment) : ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Global layout fires many times. Passes before the view has a size return early and wait for
     * a later one.
     */
    override fun onGlobalLayout() {
        val root = fragment.view ?: return
        if (root.width == 0 || root.height == 0) return
        // Removed first, so the layout changes made below do not run this again.
        fragment.cardLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
        fragment.screenWidth = root.width
        fragment.screenHeight = root.height
        // Moving the card down by the whole screen height leaves it just below the visible area.
        fragment.cardLayout.translationY = fragment.screenHeight.toFloat()
        fragment.resetViews()
        fragment.layoutIntroCircles()
    }
}

/**
 * Off the main thread: opens the result database and gives the fragment its performance
 * calculator.
 */
class InitRunnable(private val fragment: SpeedTestFragment) : Runnable {
    override fun run() {
        // Only the opening matters here. It does the disk work of opening the database off the
        // main thread, and the handle is not kept.
        SpeedTestDatabase.getInstance(Application.getInstance()).openHelper.writableDatabase
        // Assigned from this background thread.
        fragment.performanceCalculator = PerformanceCalculator()
    }
}

/**
 * Retries onStartClicked once the fragment may be active.
 */
class DelayedStartRunnable(private val fragment: SpeedTestFragment) : Runnable {
    override fun run() = fragment.onStartClicked()
}

/**
 * After location was granted: goes on with the first-run tips.
 */
class PermissionGrantedCallback(private val fragment: SpeedTestFragment) : ReadyCallback {
    override fun onReady() = fragment.showFirstRunTips()
}

/**
 * "Got it" on the mobile data warning: remembers "don't show again" when ticked and runs the test.
 */
class DataUsageConfirmListener(private val fragment: SpeedTestFragment, private val checkBox: CheckBox) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        if (checkBox.isChecked) {
            // Both buttons use this key, so ticking the box on either one stops the warning.
            PreferencesManager.getInstance().markDialogShown("pref_monster_dialog_data_usage")
        }
        fragment.startTest()
    }
}

/**
 * "Not now" on the mobile data warning: remembers "don't show again" when ticked; no test runs.
 */
class DataUsageCancelListener(private val fragment: SpeedTestFragment, private val checkBox: CheckBox) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        // The test is not started here.
        if (checkBox.isChecked) {
            PreferencesManager.getInstance().markDialogShown("pref_monster_dialog_data_usage")
        }
    }
}
