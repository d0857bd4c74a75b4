package app.jobs

import app.common.crash.CrashReporter
import app.jobs.results.JobStatus
import app.measure.callback.Job
import app.measure.callback.JobIdFactory
import app.secrets.SdkProcessChecker
import app.storage.DateTimeRepository
import app.storage.GdprConsentRepository
import app.storage.JobResultRepository
import app.storage.NetworkStateRepository
import app.storage.SdkConfig
import sdk.mobile.core.domain.upload.JobResultsUploader

/**
 * Uploads the stored results, or only those whose job type is one of resultTypes (any case) when
 * that list is not empty. It runs only with an API secret, the user's consent, in the app chosen
 * to run the SDK and on a connected network; otherwise it fails and says which is missing.
 */
class SendResultsJob(
    private val sdkConfigRepository: SdkConfig,
    private val gdprConsentRepository: GdprConsentRepository,
    private val jobResultsUploader: JobResultsUploader,
    private val crashReporter: CrashReporter,
    private val dateTimeRepository: DateTimeRepository,
    private val sdkProcessChecker: SdkProcessChecker,
    private val jobResultRepository: JobResultRepository,
    private val networkStateRepository: NetworkStateRepository,
    private val resultTypes: List<String>,
    private val type: JobType,
    jobIdFactory: JobIdFactory
) : Job(jobIdFactory) {

    override fun getJobName(): String = type.name

    override fun execute(taskId: Long, taskName: String, dataEndpoint: String, isStartup: Boolean) {
        super.execute(taskId, taskName, dataEndpoint, isStartup)
        val now = dateTimeRepository.currentTimeMillis()
        var sent = 0
        // The checks run in this order, and only the first missing one is reported.
        val error = when {
            sdkConfigRepository.getApiSecret() == null -> "NO_API_SECRET"
            !gdprConsentRepository.isGdprConsentGiven -> "NO_CONSENT"
            !sdkProcessChecker.isSdkPresent() -> "NOT_THE_SDK_APP"
            !networkStateRepository.isConnected() -> "NOT_CONNECTED"
            else -> try {
                // An empty list of task ids reads every stored result.
                val results = jobResultRepository.getResults(emptyList()).filter { result ->
                    resultTypes.isEmpty() || resultTypes.any { it.equals(result.jobType, ignoreCase = true) }
                }
                // Counts the filtered results; the count is reported only if the upload succeeds.
                sent = results.size
                // Nothing to send counts as success, reported as "SENT 0", without calling the
                // uploader.
                if (results.isEmpty() || jobResultsUploader.upload(results, now)) null else "UPLOAD_FAILED"
            } catch (e: Exception) {
                // An exception from reading or uploading is reported and becomes UPLOAD_FAILED
                // instead of leaving execute.
                crashReporter.report("Sending results failed", e)
                "UPLOAD_FAILED"
            }
        }
        // onFinish runs on every path, before the listener hears of success or error.
        super.onFinish(taskId, taskName)
        if (error == null) {
            listener?.onResult(jobName, JobStatus(jobId, taskId, taskName, jobName, dataEndpoint, now, "SENT $sent"))
        } else {
            listener?.onError(jobName, error)
        }
    }
}
