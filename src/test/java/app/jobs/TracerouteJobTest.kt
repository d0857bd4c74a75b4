package app.jobs

import app.db.sqlite.ThrowingCrashReporter
import app.measure.callback.JobIdFactory
import app.storage.DateTimeRepository
import com.raltatia.sdk.data.traceroute.Traceroute
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdk.mobile.core.data.host.AndroidIpHostDetector
import sdk.mobile.core.platform.device.util.NetworkClientFactory

@RunWith(RobolectricTestRunner::class)
class TracerouteJobTest {

    private val kit = JobKit()

    @Test
    fun withoutTheNativeLibraryTheJobReportsAnErrorAndNoResult() {
        val job = TracerouteJob(
            kit.app, DateTimeRepository(), Traceroute(), NetworkClientFactory(), AndroidIpHostDetector(), NetworkClientFactory(),
            kit.telephony, kit.shared, ThrowingCrashReporter, JobIdFactory()
        )
        val config = kit.config { it.copy(traceRouteConfig = it.traceRouteConfig.copy(dest = listOf("127.0.0.1"))) }

        val reported = kit.run(job, config)

        assertEquals(listOf(TracerouteJob.ERROR_LIBRARY), reported.errors)
        assertEquals(0, reported.results.size)
    }
}
