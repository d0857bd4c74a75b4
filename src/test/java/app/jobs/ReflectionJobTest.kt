/*
 * Runs a ReflectionJob built directly, once without a reflection config and once with a config
 * naming a class field, a system service method and a field that does not exist. The result's
 * reflection text is JSON and is parsed back to compare each named value with the real platform
 * value.
 */
package app.jobs

import android.content.Context
import android.os.Build
import android.os.PowerManager
import app.core.DeviceSdk
import app.core.ParentApplication
import app.jobs.results.ReflectionResult
import app.measure.callback.JobIdFactory
import app.measurement.model.ReflectionConfig
import app.storage.DateTimeRepository
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
        // The one result is also the only progress report, so progress and final result are the
        // same object.
        assertEquals(listOf(result), reported.progress)
        assertEquals("""{"ERROR":"CONFIGURATION_NOT_PROVIDED"}""", result.reflection)
        // The cohort, revision, id and hash come from the config the kit builds, even though there
        // is no reflection config to read.
        assertEquals(listOf("cohort-1", 3, 4, "hash-1"), listOf(result.cohortId, result.reportConfigRevision, result.reportConfigId, result.configHash))
    }

    @Test
    fun withAConfigTheNamedValuesAreReadAndAMissingOneGivesItsError() {
        // Each key is a class name or a system service name, and it maps to a list of names to
        // read; a name ending in "()" is a method call, and the others are fields.
        val entries = JSONObject()
            .put("android.os.Build", JSONArray(listOf("MODEL", "NO_SUCH_FIELD")))
            .put(Context.POWER_SERVICE, JSONArray(listOf("isInteractive()")))
        val config = kit.config { it.copy(reflectionConfig = ReflectionConfig(entries)) }

        val reflection = JSONObject((kit.run(job, config).results.single() as ReflectionResult).reflection)

        val build = reflection.getJSONObject("android.os.Build")
        assertEquals(Build.MODEL, build.getString("MODEL"))
        val power = kit.app.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The service entry appears in the output under Context.POWER_SERVICE's own value,
        // "power", and its method value must match the live PowerManager.
        assertEquals(power.isInteractive, reflection.getJSONObject("power").getBoolean("isInteractive()"))
        // A missing field does not fail the whole job: its entry becomes an object whose ERROR
        // holds the exception text.
        assertTrue(build.getJSONObject("NO_SUCH_FIELD").getString("ERROR").startsWith("java.lang.NoSuchFieldException"))
    }
}
