/*
 * Checks the config parser four ways: its JSON round trip, its defaults when keys are missing or
 * unknown, its Failure result for bad text, and the config bundled as a raw resource. parsed casts
 * the result to ConfigResult.Success, so any other result ends the calling test with a
 * ClassCastException.
 */
package video.config.store

import app.db.sqlite.ThrowingCrashReporter
import app.measurement.model.Config
import app.measurement.model.ConfigResult
import app.measurement.model.MeasurementConfig
import app.measurement.model.ScheduleConfig
import app.measurement.model.TaskItemConfig
import app.measurement.model.UdpTestConfigs
import app.schedule.ScheduleType
import app.trigger.TriggerType
import meteor.test.and.grade.internet.connection.speed.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConfigParserTest {

    private val parser = ConfigParser(VideoConfigItemMapper(), ThrowingCrashReporter)

    private fun parsed(json: String) = (parser.parse(json) as ConfigResult.Success).config

    @Test
    fun writtenConfigReadsBackEqual() {
        val default = MeasurementConfig.createDefault()
        // The task item carries a whole MeasurementConfig of its own, so the round trip also
        // covers configs nested inside task items.
        val task = TaskItemConfig(
            9L, "speed", "speed", ScheduleConfig(ScheduleType.PERIODIC, 5L, 60_000L, -1, true, true),
            listOf("DOWNLOAD_SPEED"), listOf("WIFI_CONNECTED"), listOf("WIFI_DISCONNECTED"), false, true, "d",
            Config("t", 2, 3, "h2", "c2", default)
        )
        // A non-empty reflection object makes the round trip carry free-form nested JSON as well
        // as the typed fields.
        val measurement = default.copy(
            taskItemConfigs = listOf(task),
            reflectionConfig = default.reflectionConfig.copy(reflection = JSONObject().put("a", 1))
        )
        val config = Config("2024-01-01", 1, 7, "hash", "cohort", measurement)

        val json = parser.toJson(ConfigResult.Success(config))
        val read = parsed(json)

        // The reflection JSONObject compares by identity, its text by content.
        assertEquals(config.toString(), read.toString())
        // Writing the read config again must give identical text, so keys and number forms come
        // out the same after a round trip.
        assertEquals(json, parser.toJson(ConfigResult.Success(read)))
    }

    @Test
    fun missingAndUnknownKeysTakeTheDefaults() {
        val default = MeasurementConfig.createDefault()

        // The extra key is ignored. Missing fields fall back: the hash to empty, metaId to -1, and
        // the partial udp test to DEFAULT_EC2 with its name replaced. Absent sections take
        // MeasurementConfig.createDefault values, and task items default to empty.
        val read = parsed(
            """{"config_id":7,"extra":1,"measurement_config":{"udp":{"enabled":false,"tests":[{"test_name":"x"}]}}}"""
        )

        assertEquals(7, read.configId)
        assertEquals("", read.configHash)
        assertEquals(-1, read.metaId)
        assertFalse(read.measurementConfig.udpConfig.enabled)
        assertEquals(listOf(UdpTestConfigs.DEFAULT_EC2.copy(testName = "x")), read.measurementConfig.udpConfig.tests)
        assertEquals(default.speedTestConfig, read.measurementConfig.speedTestConfig)
        assertEquals(default.videoConfig, read.measurementConfig.videoConfig)
        assertEquals(default.locationConfig, read.measurementConfig.locationConfig)
        assertTrue(read.measurementConfig.taskItemConfigs.isEmpty())
    }

    @Test
    fun textThatIsNotAJsonObjectFails() {
        // A JSON array given to parse and truncated text given to fromJson both come back as
        // Failure instead of throwing.
        assertTrue(parser.parse("[1, 2]") is ConfigResult.Failure)
        assertTrue(parser.fromJson("{\"config_id\": ") is ConfigResult.Failure)
    }

    @Test
    fun bundledConfigHasAHashTasksAndKnownTriggers() {
        // The config shipped with the app, read whole as one string.
        val json = RuntimeEnvironment.getApplication().resources.openRawResource(R.raw.task_config)
            .bufferedReader().use { it.readText() }

        val config = parsed(json)

        assertTrue(config.configHash.isNotEmpty())
        assertTrue(config.lastModifiedAt.isNotEmpty() && config.configId != -1)
        val tasks = config.measurementConfig.taskItemConfigs
        assertTrue(tasks.isNotEmpty() && tasks.all { it.jobNames.isNotEmpty() })
        val triggers = tasks.flatMap { it.startTriggers + it.endTriggers } +
            config.measurementConfig.taskConfig.configs.flatMap { it.triggers }
        // Every trigger name, from task items and from task configs, must match a TriggerType
        // constant exactly.
        assertTrue(triggers.all { name -> TriggerType.values().any { it.name == name } })
    }
}
