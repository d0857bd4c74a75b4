package app.task.scheduler

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import app.core.ApplicationFlags
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TaskConfigUpdaterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val locator = ApplicationFlags.apply {
        val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(activityManager).setProcesses(listOf(ActivityManager.RunningAppProcessInfo().apply {
            pid = Process.myPid(); processName = app.packageName + ":raltatia_sdk"
        }))
        attach(app)
    }

    @Test
    fun theFirstStartLoadsTheBundledConfigAndTheNextSchedulesItsTasks() {
        locator.scheduler().start()
        assertTrue(locator.configRepository().hasConfig())
        assertEquals(0, locator.taskRepository().getScheduledTaskCount())

        locator.scheduler().start()
        assertEquals(
            listOf("config_update", "core", "daily", "network_change", "send_daily_results", "send_results", "speeds_wifi"),
            locator.taskRepository().getScheduledTasks().map { it.name }.sorted()
        )
    }
}
