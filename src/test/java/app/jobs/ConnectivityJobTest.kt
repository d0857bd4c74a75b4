package app.jobs

import app.measure.callback.JobIdFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectivityJobTest {
    private val locator = TestJobs.locator()
    private val outcomes = TestJobs.Outcomes()

    private fun check(type: JobType, expectConnected: Boolean) =
        ConnectivityJob(type.name, expectConnected, locator.networkStateRepository, locator.networkValidator, JobIdFactory())
            .apply { setListener(outcomes) }.execute(1L, "speed_wifi", "", false)

    @Test
    fun aCheckPassesOnlyWhenTheNetworkIsAsExpected() {
        check(JobType.CONNECTIVITY_CHECK, true)
        check(JobType.NO_CONNECTIVITY_CHECK, false)
        TestJobs.validateActiveNetwork(locator)
        check(JobType.CONNECTIVITY_CHECK, true)
        check(JobType.NO_CONNECTIVITY_CHECK, false)

        assertEquals(
            listOf("error NOT_CONNECTED", "result NOT_CONNECTED", "result CONNECTED", "error CONNECTED"),
            outcomes.reports
        )
    }
}
