/*
 * Checks that BackConfigRepository keeps a config in storage reached through the shared
 * ServiceLocator, so a new repository instance reloads it. Clearing removes it both for that
 * instance and for a newly built one. It also checks that the SDK-enabled flag starts on and stays
 * off once switched off.
 */
package app.sdk.core

import app.core.ServiceLocator
import app.measurement.model.Config
import app.measurement.model.ConfigResult
import app.measurement.model.MeasurementConfig
import app.measurement.model.TaskItemConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BackConfigRepositoryTest {

    private val locator = ServiceLocator().apply { attach(RuntimeEnvironment.getApplication()) }

    @Test
    fun storedConfigIsReloadedUntilCleared() {
        val task = TaskItemConfig(id = 1L, name = "core", jobNames = listOf("CORE"))
        val measurement = MeasurementConfig.createDefault().copy(taskItemConfigs = listOf(task))
        // A repository built before any update must report no config.
        val repository = BackConfigRepository(locator)
        assertFalse(repository.hasConfig())

        repository.updateConfig(ConfigResult.Success(Config("2024-01-01", 1, 7, "hash", "cohort", measurement)))

        // This is a second instance over the same locator, so everything checked below must come
        // from stored data and not from the object that was updated.
        val reloaded = BackConfigRepository(locator)
        assertTrue(reloaded.hasConfig())
        assertEquals(7, reloaded.getCurrentConfig().configId)
        assertEquals(task, reloaded.getTaskConfig("core"))
        // For the task named "core", getConfigForTask gives the same config that getCurrentConfig
        // gives.
        assertEquals(reloaded.getCurrentConfig(), reloaded.getConfigForTask("core"))

        reloaded.clearConfig()

        assertFalse(reloaded.hasConfig())
        assertFalse(BackConfigRepository(locator).hasConfig())
        // Clearing also resets the fetch time kept under "back", which then reads as 0L.
        assertEquals(0L, reloaded.getLastFetchTime("back"))
    }

    @Test
    fun sdkIsEnabledUntilSwitchedOff() {
        assertTrue(locator.configRepository().isSdkEnabled())

        locator.configRepository().setSdkEnabled(false)

        // The flag is written through locator.configRepository() but read through a new
        // BackConfigRepository, so both must share the stored value.
        assertFalse(BackConfigRepository(locator).isSdkEnabled())
    }
}
