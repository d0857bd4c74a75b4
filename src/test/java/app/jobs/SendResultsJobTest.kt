/*
 * Sends stored job results to a local HTTPS measurement backend through the send-results job and
 * checks the signed request, the report content and which stored rows are deleted. The backend's
 * socket factory and the stored secret are installed per instance and undone in tearDown. A result
 * can only leave the device after GDPR consent is marked. The last test calls the locator's result
 * mapper directly to see how result groups become report rows.
 */
package app.jobs

import app.jobs.results.AppState
import app.jobs.results.JobStatus
import app.jobs.results.NetworkIps
import app.jobs.results.ResultGroup
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.backend.MeasurementBackendStub

@RunWith(RobolectricTestRunner::class)
class SendResultsJobTest {
    private val kit = JobKit()
    private val locator = kit.locator
    private val backend = MeasurementBackendStub()
    /**
     * The default SSL socket factory is process-wide, so the original is kept here to be restored
     * in tearDown; otherwise later tests would talk through this backend's factory.
     */
    private val defaultSockets = HttpsURLConnection.getDefaultSSLSocketFactory()

    init {
        HttpsURLConnection.setDefaultSSLSocketFactory(backend.clientSocketFactory())
        // The secret's endpoints point at this backend, so the job's request reaches it.
        TestJobs.storeSecret(locator, backend.baseUrl())
    }

    @After
    fun tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSockets)
        backend.close()
    }

    private fun storePublicIp(id: Long) = locator.jobResultRepository.insertResult(
        NetworkIps(id, 1L, "core", "PUBLIC_IP", backend.baseUrl() + "/results", 1000L, "203.0.113.$id", null)
    )

    private fun send(type: JobType, resultTypes: List<String>) =
        kit.run(JobFactory(locator).createSendResultsJob(type, resultTypes), kit.config())

    @Test
    fun storedResultsGoToTheBackendSignedAndAreDeleted() {
        locator.gdprConsentRepository.markGdprConsentGiven(true)
        storePublicIp(7L)

        val recorder = send(JobType.SEND_RESULTS, emptyList())

        val request = backend.requests().single()
        // The hex key is split into pairs, and each pair is parsed base 16 into one byte, giving
        // the raw HMAC key.
        val key = TestJobs.HMAC_KEY.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        // The signature header must be the uppercase hex HMAC-SHA256 of the exact request body
        // bytes.
        assertEquals(mac.doFinal(request.body).joinToString("") { "%02X".format(it) }, request.headers["x-signature"])
        val report = JSONObject(String(request.body)).getJSONArray("reports").getJSONObject(0)
        assertEquals("203.0.113.7", report.getString("PUBLIC_IP"))
        // A successful send deletes every stored result.
        assertTrue(locator.jobResultRepository.getResults(emptyList()).isEmpty())
        // The job's status result counts the results sent.
        assertEquals("SENT 1", (recorder.results.single() as JobStatus).status)
    }

    @Test
    fun theDailySendTakesOnlyDailyResults() {
        locator.gdprConsentRepository.markGdprConsentGiven(true)
        storePublicIp(7L)
        locator.jobResultRepository.insertResult(
            AppState(8L, 2L, "daily", "DAILY", backend.baseUrl() + "/results", 1000L, "cohort-a", 12L, "77.5.4", 1, "15", 35, 12L, 3, 7, "hash-7", false, true, null, null, null)
        )

        // With result types ["daily"], only the row whose third field is "daily" is sent and
        // deleted.
        send(JobType.SEND_DAILY_RESULTS, listOf("daily"))

        val report = JSONObject(String(backend.requests().single().body)).getJSONArray("reports").getJSONObject(0)
        assertEquals("cohort-a", report.getString("COHORT_ID"))
        // The "core" PUBLIC_IP row, id 7, is still stored after the daily send.
        assertEquals(listOf(7L), locator.jobResultRepository.getResults(emptyList()).map { it.id })
    }

    @Test
    fun withoutConsentNothingIsSent() {
        storePublicIp(7L)

        val recorder = send(JobType.SEND_RESULTS, emptyList())

        // Without consent, the job reports NO_CONSENT, makes no request and keeps the stored row.
        assertEquals(listOf("NO_CONSENT"), recorder.errors)
        assertTrue(backend.requests().isEmpty())
        assertEquals(1, locator.jobResultRepository.getResults(emptyList()).size)
    }

    @Test
    fun aGroupShorterThanItsTasksLargestAddsToItsOwnRowsOnly() {
        // Creating the job is what sets the locator's result mapper used below.
        JobFactory(locator).createSendResultsJob(JobType.SEND_RESULTS, emptyList())
        val ips = listOf(1L, 2L).map { NetworkIps(it, 1L, "core", "PUBLIC_IP", "", 1000L, "203.0.113.$it", null) }
        // Both groups belong to task 1, one with two rows and one with none.
        val groups = listOf(ResultGroup(3L, 1L, "core", "PUBLIC_IP", "", 1000L, ips), ResultGroup(4L, 1L, "core", "PUBLIC_IP", "", 1000L, emptyList()))

        val reports = JSONObject(locator._sendJobResultDataMapper!!.map(groups)).getJSONArray("reports")

        // The empty group adds no row of its own, so the report holds exactly the two addresses.
        assertEquals(listOf("203.0.113.1", "203.0.113.2"), (0 until reports.length()).map { reports.getJSONObject(it).getString("PUBLIC_IP") })
    }
}
