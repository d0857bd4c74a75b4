package app.jobs

import app.core.DeviceSdk
import app.core.ParentApplication
import app.jobs.results.ReflectionResult
import app.measure.callback.JobIdFactory
import app.measurement.model.ReflectionConfig
import app.storage.DateTimeRepository
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReflectionJobTest {

    private val kit = JobKit()
    private val job = ReflectionJob(kit.app, DateTimeRepository(), DeviceSdk(), "77.5.4", ParentApplication(kit.app), 9, JobIdFactory())

    @Test
    fun withoutAConfigTheResultSaysSoAndCarriesTheConfigIds() {
        val reported = kit.run(job, kit.config())

        val result = reported.results.single() as ReflectionResult
        assertEquals(listOf(result), reported.progress)
        assertEquals("""{"ERROR":"CONFIGURATION_NOT_PROVIDED"}""", result.reflection)
        assertEquals(listOf("cohort-1", 3, 4, "hash-1"), listOf(result.cohortId, result.reportConfigRevision, result.reportConfigId, result.configHash))
    }

    @Test
    fun withAConfigTheMissingLibraryIsReported() {
        val config = kit.config { it.copy(reflectionConfig = ReflectionConfig(JSONObject().put("lte", "cqi"))) }

        val result = kit.run(job, config).results.single() as ReflectionResult

        assertEquals("""{"ERROR":"LIBRARY_NOT_AVAILABLE"}""", result.reflection)
    }
}
