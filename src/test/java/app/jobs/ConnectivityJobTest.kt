package app.jobs

import app.jobs.results.JobStatus
import app.measure.callback.JobIdFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectivityJobTest {
    private val kit = JobKit()
    private val locator = kit.locator

    /** "passed" or "failed", with the status the job gave. */
    private fun check(type: JobType, expectConnected: Boolean): String {
        val job = ConnectivityJob(type.name, expectConnected, locator.networkStateRepository, locator.networkValidator, JobIdFactory())
        val recorder = kit.run(job, kit.config())
        return recorder.results.map { "passed " + (it as JobStatus).status }.plus(recorder.errors.map { "failed $it" }).single()
    }

    @Test
    fun aCheckPassesOnlyWhenTheNetworkIsAsExpected() {
        assertEquals("failed NOT_CONNECTED", check(JobType.CONNECTIVITY_CHECK, true))
        assertEquals("passed NOT_CONNECTED", check(JobType.NO_CONNECTIVITY_CHECK, false))

        TestJobs.validateActiveNetwork(locator)

        assertEquals("passed CONNECTED", check(JobType.CONNECTIVITY_CHECK, true))
        assertEquals("failed CONNECTED", check(JobType.NO_CONNECTIVITY_CHECK, false))
    }
}
