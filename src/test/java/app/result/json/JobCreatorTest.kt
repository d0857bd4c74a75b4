/*
 * Checks that JobCreator turns each task in the bundled raw task_config resource into a task that
 * has exactly the name and job list of its config entry. Robolectric supplies the real application
 * resources and the ApplicationFlags locator. The config is parsed with the locator's own mapper,
 * and createTask is called on every entry in order. Both comparisons are made list against list,
 * so order counts as well as content.
 */
package app.result.json

import app.core.ApplicationFlags
import app.jobs.JobFactory
import app.jobs.TestJobs
import app.measurement.model.ConfigResult
import app.schedule.Schedule
import app.task.scheduler.TestTasks
import meteor.test.and.grade.internet.connection.speed.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class JobCreatorTest {

    @Test
    fun theBundledTasksGetTheJobsTheyName() {
        val app = RuntimeEnvironment.getApplication()
        val locator = ApplicationFlags.apply { attach(app) }
        TestJobs.recordingScheduler(locator)
        val json = app.resources.openRawResource(R.raw.task_config).use { it.readBytes().toString(Charsets.UTF_8) }
        // The cast throws ClassCastException if parsing does not give a Success, which fails the
        // test before any task is created.
        val tasks = (locator.getConfigMapper().parse(json) as ConfigResult.Success).config.measurementConfig.taskItemConfigs
        val creator = JobCreator(
            locator.dateTimeRepository(), locator.triggerFactory(), JobFactory(locator), locator.jobResultRepository,
            Mapper { Schedule(type = it.type) }, locator.sharedJobDataRepository, locator.privacy(), locator.appVisibility(),
            TestTasks.usageConfig, TestTasks.usage, locator.configRepository()
        )

        val created = tasks.map { creator.createTask(it) }

        assertEquals(tasks.map { it.jobNames }, created.map { task -> task.jobs.map { it.jobName } })
        assertEquals(tasks.map { it.name }, created.map { it.name })
    }
}
