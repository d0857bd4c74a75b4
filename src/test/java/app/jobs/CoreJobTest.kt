/*
 * Runs the CORE job with a battery broadcast and a validated network in place. The snapshot is
 * then checked twice: through TelemetryMapper, and by storing it in the job result repository and
 * reading it back.
 */
package app.jobs

import android.content.Intent
import android.os.BatteryManager
import app.core.sdk.data.jobs.result.TelemetrySnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import report.mapper.TelemetryMapper

@RunWith(RobolectricTestRunner::class)
class CoreJobTest {
    private val kit = JobKit()

    private fun snapshot(): TelemetrySnapshot {
        // A sticky intent is what a later ACTION_BATTERY_CHANGED registration reads at once; level
        // 42 of scale 100 is expected as BT_LEVEL 42.
        @Suppress("DEPRECATION")
        kit.app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100)
        )
        TestJobs.validateActiveNetwork(kit.locator)
        // single fails unless CORE reported exactly one result.
        return kit.run(JobFactory(kit.locator).createJobByName("CORE")!!, kit.config()).results.single() as TelemetrySnapshot
    }

    @Test
    fun theSnapshotMapsThroughTelemetryMapper() {
        val snapshot = snapshot()

        @Suppress("UNCHECKED_CAST")
        val report = TelemetryMapper().toMap(snapshot) as Map<String, Any?>
        // NAME, REPORT_CONFIG_ID and CONFIG_HASH come from the task name "jobs" and from the kit
        // config's 4 and "hash-1".
        assertEquals("jobs", report["NAME"])
        assertEquals(4, report["REPORT_CONFIG_ID"])
        assertEquals("hash-1", report["CONFIG_HASH"])
        assertEquals(42, report["BT_LEVEL"])
        assertEquals(1, report["NC_IS_VALIDATED"])
        // Only the key's presence is checked for SCREEN_ON, since its value depends on the
        // runtime.
        assertTrue(report.containsKey("SCREEN_ON"))
    }

    @Test
    fun aStoredSnapshotReadsBackWhole() {
        val snapshot = snapshot()

        kit.locator.jobResultRepository.insertResult(snapshot)

        // List equality means every field of the snapshot survives the round trip through the
        // table.
        assertEquals(listOf(snapshot), kit.locator.jobResultRepository.getResults(listOf(snapshot.taskId)))
    }
}
