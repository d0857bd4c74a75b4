package app.jobs.results

import app.measure.callback.JobResult

/**
 * Versions and config ids at the time of a reflection run; reflection is its JSON outcome.
 */
data class ReflectionResult(
    override val id: Long,
    override val taskId: Long,
    override val taskName: String,
    override val jobType: String,
    override val dataEndpoint: String,
    override val timeOfResult: Long,
    val appVersionCode: String,
    val dcVersionCode: String,
    val dbVersionCode: Int,
    val androidVersion: String,
    val androidSdk: String,
    val clientVersionCode: Long,
    val cohortId: String?,
    val reportConfigRevision: Int?,
    val reportConfigId: Int?,
    val configHash: String?,
    val reflection: String
) : JobResult()
