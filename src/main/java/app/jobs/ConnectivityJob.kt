package app.jobs

import app.jobs.results.JobStatus
import app.measure.callback.Job
import app.measure.callback.JobIdFactory
import app.storage.NetworkStateRepository
import sdk.mobile.core.domain.network.NetworkValidator

/**
 * A gate for the jobs after it: passes when the device's connectivity is what the job expects
 * (connected to a validated network, or not), and fails otherwise, which stops the task.
 */
class ConnectivityJob(
    private val name: String,
    private val expectConnected: Boolean,
    private val networkStateRepository: NetworkStateRepository,
    private val networkValidator: NetworkValidator,
    jobIdFactory: JobIdFactory
) : Job(jobIdFactory) {

    override fun getJobName(): String = name

    override fun execute(taskId: Long, taskName: String, dataEndpoint: String, isStartup: Boolean) {
        super.execute(taskId, taskName, dataEndpoint, isStartup)
        // The validator is asked only when isConnected() is true. Both must hold to count as
        // connected.
        val connected = networkStateRepository.isConnected() && networkValidator.isNetworkValid()
        super.onFinish(taskId, taskName)
        val status = if (connected) "CONNECTED" else "NOT_CONNECTED"
        // For example, with expectConnected false and no network, NOT_CONNECTED is reported as a
        // result and the task goes on.
        if (connected == expectConnected) {
            listener?.onResult(name, JobStatus(jobId, taskId, taskName, name, dataEndpoint, System.currentTimeMillis(), status))
        } else {
            listener?.onError(name, status)
        }
    }
}
