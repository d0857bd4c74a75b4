/*
 * Pairs a data endpoint string with the list of job results sent there.
 */
package app.measurement.model

import app.measure.callback.JobResult

data class UploadJobData(
    val dataEndpoint: String,
    val jobResults: List<JobResult>
)
