/*
 * Runs ConfigUpdateJob over a ConfigUpdater wired from the locator against the backend stub. The
 * locator's scheduler is replaced by one that records each config string it is handed. init runs
 * for every test, so each test starts with the stub's socket factory installed, a secret pointing
 * at the stub and a stored config; tearDown puts the default factory back.
 */
package app.jobs

import app.jobs.results.JobStatus
import app.measure.callback.JobIdFactory
import javax.net.ssl.HttpsURLConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdk.mobile.core.domain.ConfigUpdater
import stub.backend.MeasurementBackendStub

@RunWith(RobolectricTestRunner::class)
class ConfigUpdateJobTest {
    private val kit = JobKit()
    private val locator = kit.locator
    private val backend = MeasurementBackendStub()
    private val defaultSockets = HttpsURLConnection.getDefaultSSLSocketFactory()
    /**
     * Filled by the recording scheduler with each config string loaded.
     */
    private val loaded = mutableListOf<String>()

    init {
        HttpsURLConnection.setDefaultSSLSocketFactory(backend.clientSocketFactory())
        TestJobs.storeSecret(locator, backend.baseUrl())
        // Stores the default config unchanged, so a config is loaded before the update unless a
        // test clears it.
        TestJobs.storeConfig(locator) { it }
        TestJobs.recordingScheduler(locator, loaded)
    }

    @After
    fun tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSockets)
        backend.close()
    }

    /**
     * Each call builds a fresh job and updater from the locator's current parts.
     */
    private fun update() = kit.run(
        ConfigUpdateJob(
            ConfigUpdater(
                locator.configRepository, locator.sdkConfigRepository, locator.configScheduler, locator.clientFactory,
                locator.crashReporter, locator.measurementContext
            ),
            locator.dateTimeRepository, JobIdFactory()
        ),
        kit.config()
    )

    @Test
    fun theFetchedConfigGoesToTheScheduler() {
        // The stub answers with this exact string, which must reach the scheduler unchanged.
        backend.setConfig("""{"config_id": 8}""")

        val recorder = update()

        assertEquals(listOf("""{"config_id": 8}"""), loaded)
        assertEquals("CONFIG_FETCHED", (recorder.results.single() as JobStatus).status)
        // The single request must carry the x-client-id header with value client-1.
        assertEquals("client-1", backend.requests().single().headers["x-client-id"])
    }

    @Test
    fun aConfigFetchedBeforeAnyWasLoadedGoesToTheScheduler() {
        // Removes the stored config, so the update runs with none loaded.
        locator.configRepository.clearConfig()
        backend.setConfig("""{"config_id": 9}""")

        update()

        assertEquals(listOf("""{"config_id": 9}"""), loaded)
    }

    @Test
    fun aBackendWithoutConfigFailsTheJob() {
        // No config is set on the stub, so the fetch fails: the job reports UnexpectedError and
        // the scheduler is handed nothing.
        val recorder = update()

        assertEquals(listOf("UnexpectedError"), recorder.errors)
        assertEquals(emptyList<String>(), loaded)
    }
}
