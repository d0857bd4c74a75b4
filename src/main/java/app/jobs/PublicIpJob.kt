/*
 * Records the device's public IP for a task and reports it as a NetworkIps result. When the task
 * config enables IP collection, execute reads the IPv4 and IPv6 addresses and saves a PublicIp
 * built from the active network type, the IPv4 address and the start time, but only if that
 * PublicIp is valid. When collection is off, it clears the stored PublicIp instead. The addresses
 * live in fields, so the result carries the last values read on this instance, or null if none
 * were read.
 */
package app.jobs

import app.jobs.results.NetworkIps
import app.measure.callback.Job
import app.measure.callback.JobIdFactory
import app.measurement.model.PublicIp
import app.storage.DateTimeRepository
import app.storage.DeviceIpRepository
import app.storage.NetworkStateRepository

internal class PublicIpJob(
    private val deviceIpRepository: DeviceIpRepository,
    private val dateTimeRepository: DateTimeRepository,
    private val networkStateRepository: NetworkStateRepository,
    jobIdFactory: JobIdFactory
) : Job(jobIdFactory) {

    private var ipv6Address: String? = null
    private var ipv4Address: String? = null
    private var startTimeMillis: Long = 0
    private val jobName = JobType.PUBLIC_IP.name

    override fun getJobName(): String = jobName

    override fun execute(taskId: Long, taskName: String, dataEndpoint: String, isStartup: Boolean) {
        super.execute(taskId, taskName, dataEndpoint, isStartup)
        startTimeMillis = dateTimeRepository.currentTimeMillis()
        val config = task.config

        val shouldCheckPublicIp = config.measurementConfig.backgroundConfig.ipCollectionEnabled
        if (shouldCheckPublicIp) {
            ipv4Address = deviceIpRepository.getIpv4Address()
            ipv6Address = deviceIpRepository.getIpv6Address()

            val publicIp = PublicIp(
                networkStateRepository.getActiveNetworkType(),
                ipv4Address,
                startTimeMillis
            )
            if (publicIp.isValid) {
                deviceIpRepository.savePublicIp(publicIp)
            }
        } else {
            deviceIpRepository.clearPublicIp()
        }
        super.onFinish(taskId, taskName)

        // Local copies give the result one stable read of each mutable field.
        val ipv4Address = ipv4Address
        val ipv6Address = ipv6Address
        val publicIpResult = NetworkIps(
            this.jobId,
            taskId,
            taskName,
            jobName, this.dataEndpoint, startTimeMillis, ipv4Address, ipv6Address
        )
        listener?.onResult(jobName, publicIpResult)
    }
}
