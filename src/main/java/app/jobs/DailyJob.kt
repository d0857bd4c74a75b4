/*
 * Builds one AppState from version numbers, the task's config, a roaming flag and the four
 * permission answers, then calls onFinish and hands the result to the listener. Nothing here
 * catches exceptions, so a throw while building the result propagates out of execute before
 * onFinish runs.
 */
package app.jobs

import app.core.DeviceSdk
import app.core.ParentApplication
import app.jobs.results.AppState
import app.measure.callback.Job
import app.measure.callback.JobIdFactory
import app.sdk.core.data.telephony.TelephonyFactory
import app.sdk.core.domain.permission.PermissionSource
import app.storage.DateTimeRepository

/**
 * Once a day: the app, SDK, database and Android versions, the config the task runs with, whether
 * the network is roaming and which location and phone-state permissions the app holds.
 */
class DailyJob(
    private val parentApplication: ParentApplication,
    private val deviceSdk: DeviceSdk,
    private val versionCode: Int,
    private val version: String,
    private val dateTimeRepository: DateTimeRepository,
    private val telephonyFactory: TelephonyFactory,
    private val permissionSource: PermissionSource,
    jobIdFactory: JobIdFactory
) : Job(jobIdFactory) {

    override fun getJobName(): String = JobType.DAILY.name

    override fun execute(taskId: Long, taskName: String, dataEndpoint: String, isStartup: Boolean) {
        super.execute(taskId, taskName, dataEndpoint, isStartup)
        // A missing task or config leaves the cohort, revision, id and hash null.
        val config = task?.config
        // Read once, so appVersionCode and clientVersionCode always carry the same value.
        val appVersionCode = parentApplication.appVersionCode()
        // A fresh telephony repository is created just for the roaming flag. The permission fields
        // carry the answers as given, so a null answer stays null.
        val result = AppState(
            jobId, taskId, taskName, jobName, dataEndpoint, dateTimeRepository.currentTimeMillis(),
            cohortId = config?.cohortId,
            appVersionCode = appVersionCode,
            dcVersionCode = version,
            dbVersionCode = versionCode,
            androidVersion = deviceSdk.release,
            androidSdk = deviceSdk.sdkVersion,
            clientVersionCode = appVersionCode,
            reportConfigRevision = config?.metaId,
            reportConfigId = config?.configId,
            configHash = config?.configHash,
            isNetworkRoaming = telephonyFactory.create().isNetworkRoaming(),
            permissionReadPhoneState = permissionSource.hasReadPhoneStatePermission(),
            permissionAccessFineLocation = permissionSource.hasFineLocationPermission(),
            permissionAccessCoarseLocation = permissionSource.hasCoarseLocationPermission(),
            permissionAccessBackgroundLocation = permissionSource.hasBackgroundLocationPermission()
        )
        super.onFinish(taskId, taskName)
        // With no listener set, the result is dropped.
        listener?.onResult(jobName, result)
    }
}
