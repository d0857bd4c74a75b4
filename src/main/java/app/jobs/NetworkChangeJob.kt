package app.jobs

import app.jobs.results.JobStatus
import app.measure.callback.Job
import app.measure.callback.JobIdFactory
import app.measurement.model.PublicIp
import app.storage.DateTimeRepository
import app.storage.DeviceIpRepository
import app.storage.NetworkStateRepository
import sdk.mobile.core.domain.network.NetworkValidator

/**
 * Runs when the network changes: the public address kept for the reports belonged to the old
 * network, so it is dropped, and looked up again when the new network reaches the internet.
 */
class NetworkChangeJob(
    private val dateTimeRepository: DateTimeRepository,
    private val networkValidator: NetworkValidator,
    private val networkStateRepository: NetworkStateRepository,
    private val deviceIpRepository: DeviceIpRepository,
    jobIdFactory: JobIdFactory
) : Job(jobIdFactory) {

    override fun getJobName(): String = JobType.NETWORK_CHANGE.name

    override fun execute(taskId: Long, taskName: String, dataEndpoint: String, isStartup: Boolean) {
        super.execute(taskId, taskName, dataEndpoint, isStartup)
        // Cleared before anything else, so the old network's address is gone even when the new
        // network is not valid.
        deviceIpRepository.clearPublicIp()
        val now = dateTimeRepository.currentTimeMillis()
        var status = "PUBLIC_IP_CLEARED"
        if (networkValidator.isNetworkValid()) {
            val publicIp = PublicIp(networkStateRepository.getActiveNetworkType(), deviceIpRepository.getIpv4Address(), now)
            // Saved only when valid; otherwise the status stays PUBLIC_IP_CLEARED.
            if (publicIp.isValid) {
                deviceIpRepository.savePublicIp(publicIp)
                status = "PUBLIC_IP_SAVED"
            }
        }
        super.onFinish(taskId, taskName)
        listener?.onResult(jobName, JobStatus(jobId, taskId, taskName, jobName, dataEndpoint, now, status))
    }
}
