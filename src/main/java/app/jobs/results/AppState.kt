package app.jobs.results

import app.measure.callback.JobResult

/**
 * The daily snapshot of app, SDK and config versions, roaming and the location and phone-state
 * permissions (null when unknown).
 */
data class AppState(
    override val id: Long,
    override val taskId: Long,
    override val taskName: String,
    override val jobType: String,
    override val dataEndpoint: String,
    override val timeOfResult: Long,
    val cohortId: String?,
    val appVersionCode: Long,
    val dcVersionCode: String,
    val dbVersionCode: Int,
    val androidVersion: String,
    val androidSdk: Int,
    val clientVersionCode: Long,
    val reportConfigRevision: Int?,
    val reportConfigId: Int?,
    val configHash: String?,
    val isNetworkRoaming: Boolean,
    val permissionReadPhoneState: Boolean?,
    val permissionAccessFineLocation: Boolean?,
    val permissionAccessCoarseLocation: Boolean?,
    val permissionAccessBackgroundLocation: Boolean?
) : JobResult()
