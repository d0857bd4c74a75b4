/*
 * Runs the DAILY job with only fine location granted. Through AppInfoMapper, it checks that the
 * report carries the kit config's cohort and report config id, a version code, and a true or false
 * entry per permission.
 */
package app.jobs

import android.Manifest
import app.jobs.results.AppState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import report.mapper.AppInfoMapper

@RunWith(RobolectricTestRunner::class)
class DailyJobTest {
    private val kit = JobKit()

    @Test
    fun reportsVersionsTheTaskConfigAndPermissions() {
        // Granting only fine location gives that permission true and its coarse counterpart false.
        shadowOf(kit.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val job = JobFactory(kit.locator).createJobByName("DAILY")!!

        // single fails unless DAILY reported exactly one result.
        @Suppress("UNCHECKED_CAST")
        val report = AppInfoMapper().transform(kit.run(job, kit.config()).results.single() as AppState) as Map<String, Any?>

        assertEquals("cohort-1", report["COHORT_ID"])
        assertEquals(4, report["REPORT_CONFIG_ID"])
        assertEquals("77.5.4", report["DC_VRS_CODE"])
        assertEquals(true, report["PM_ACCESS_FINE_LOCATION"])
        assertEquals(false, report["PM_ACCESS_COARSE_LOCATION"])
    }
}
