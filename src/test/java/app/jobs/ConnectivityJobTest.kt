/*
 * Checks the two connectivity jobs as opposites. CONNECTIVITY_CHECK passes only with a validated
 * network, and NO_CONNECTIVITY_CHECK passes only without one. Each reports the status it saw
 * whether it passes or fails.
 */
package app.jobs

import app.jobs.results.JobStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectivityJobTest {
    private val kit = JobKit()
    private val locator = kit.locator

    /** "passed" or "failed", with the status the job gave. */
    private fun check(type: JobType): String {
        val recorder = kit.run(JobFactory(locator).createJobByName(type.name)!!, kit.config())
        // Folds results and errors into one list; single fails unless the job reported exactly one
        // result or one error in all.
        return recorder.results.map { "passed " + (it as JobStatus).status }.plus(recorder.errors.map { "failed $it" }).single()
    }

    @Test
    fun aCheckPassesOnlyWhenTheNetworkIsAsExpected() {
        assertEquals("failed NOT_CONNECTED", check(JobType.CONNECTIVITY_CHECK))
        assertEquals("passed NOT_CONNECTED", check(JobType.NO_CONNECTIVITY_CHECK))

        // From here on, the active network counts as validated, so both outcomes flip.
        TestJobs.validateActiveNetwork(locator)

        assertEquals("passed CONNECTED", check(JobType.CONNECTIVITY_CHECK))
        assertEquals("failed CONNECTED", check(JobType.NO_CONNECTIVITY_CHECK))
    }
}
