package app.task.scheduler

import app.core.ApplicationFlags
import com.raltatia.sdk.data.task.awaitSdkExecutor
import com.raltatia.sdk.data.task.takeSdkProcess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TaskConfigUpdaterTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Runs takeSdkProcess(app) first and then uses ApplicationFlags as the locator.
     */
    private val locator = ApplicationFlags.also { takeSdkProcess(app) }

    @Test
    fun theFirstStartLoadsTheBundledConfigAndTheNextSchedulesItsTasks() {
        // The first start only loads the bundled config, so no task is scheduled yet.
        locator.scheduler().start()
        assertTrue(locator.configRepository().hasConfig())
        assertEquals(0, locator.taskRepository().getScheduledTaskCount())

        locator.scheduler().start()
        // The start runs config_update on the SDK executor; its completion replaces the stored row
        // (remove, then insert), so read the tasks only once that run is over.
        awaitSdkExecutor()
        // The seven names are the tasks from the bundled config plus config_update, sorted so
        // storage order does not matter.
        assertEquals(
            listOf("config_update", "core", "daily", "network_change", "send_daily_results", "send_results", "speeds_wifi"),
            locator.taskRepository().getScheduledTasks().map { it.name }.sorted()
        )
    }
}
