package sdk.mobile.core.domain.upload

import app.measure.callback.JobResult
import app.measurement.model.ApiSecret
import app.net.probe.ClientFactory
import app.net.probe.FetchResult
import app.net.probe.HmacSigner
import app.net.probe.MeasurementContext
import app.net.probe.Uploader
import app.result.json.JobResultGrouper
import app.service.keyvalue.KeyValueStore
import app.storage.JobResultRepository
import report.mapper.ReportBuilder

/**
 * Sends stored results to their data endpoints: one POST per endpoint, whose body is the report of
 * that endpoint's results, signed with the API secret's HMAC key. The results of a POST that went
 * through are deleted, as are results without an endpoint, which can never be sent.
 */
class JobResultsUploader internal constructor(
    private val clientFactory: ClientFactory,
    private val jobResultRepository: JobResultRepository,
    private val uploadStats: KeyValueStore,
    private val grouper: JobResultGrouper,
    private val reportBuilder: ReportBuilder,
    private val signer: HmacSigner,
    private val measurementContext: MeasurementContext
) {

    /**
     * True when every endpoint took its results; false without an API secret, when nothing is
     * sent.
     */
    @Synchronized
    fun upload(results: List<JobResult>, now: Long): Boolean {
        // No secret means no client id or HMAC key, so every result stays stored.
        val apiSecret = measurementContext.secureInfoRepository.getApiSecret() ?: return false
        val groups = grouper.map(results)
        // Discarded results are deleted before any POST, so a failed upload never keeps them.
        val unsendable = results.filter { it.isDiscarded }.map { it.id }
        if (unsendable.isNotEmpty()) {
            jobResultRepository.deleteResults(unsendable)
        }
        var allSent = true
        for (group in groups) {
            // The signature covers these exact bytes, so the body sent must be this array
            // unchanged.
            val body = reportBuilder.map(group.jobResults).toByteArray(Charsets.UTF_8)
            // Anything but Success, including no result at all, keeps the group's results stored
            // for a later call.
            if (post(group.dataEndpoint, body, headers(apiSecret, body)) is FetchResult.Success) {
                jobResultRepository.deleteResults(group.jobResults.map { it.id })
                // A running total kept across calls, plus the time of the last POST that went
                // through.
                uploadStats.putLong(KEY_SENT_COUNT, uploadStats.getLong(KEY_SENT_COUNT, 0L) + group.jobResults.size)
                uploadStats.putLong(KEY_SENT_TIME, now)
            } else {
                // The remaining groups are still tried after one fails.
                allSent = false
            }
        }
        return allSent
    }

    /**
     * Built per group because the signature depends on that group's body.
     */
    private fun headers(apiSecret: ApiSecret, body: ByteArray): Map<String, String> = mapOf(
        "Content-Type" to "application/json; charset=utf-8",
        HEADER_CLIENT_ID to apiSecret.id,
        HEADER_DEVICE_ID to measurementContext.installationInfoRepository.getOrCreateDeviceId(),
        HEADER_SIGNATURE to signer.sign(apiSecret.hmac, body)
    )

    /**
     * The uploader reports on the calling thread, before upload returns.
     */
    private fun post(url: String, body: ByteArray, headers: Map<String, String>): FetchResult? {
        // Stays null if the uploader never calls onResult, which upload treats as a failure.
        var outcome: FetchResult? = null
        val uploader = clientFactory.createUploader()
        uploader.setCallback(object : Uploader.UploadCallback {
            override fun onProgress(current: Int, total: Int) {}

            override fun onResult(result: FetchResult) {
                outcome = result
            }
        })
        uploader.upload(url, body, headers, 1)
        return outcome
    }

    companion object {
        const val HEADER_CLIENT_ID = "X-Client-Id"
        const val HEADER_DEVICE_ID = "X-Device-Id"

        /** Uppercase hex HMAC-SHA256 of the body. */
        const val HEADER_SIGNATURE = "X-Signature"

        /**
         * Keys in uploadStats. The count only grows, by the size of each group sent.
         */
        const val KEY_SENT_COUNT = "results_sent_count"
        const val KEY_SENT_TIME = "results_sent_time"
    }
}
