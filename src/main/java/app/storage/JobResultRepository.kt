package app.storage

import app.measure.callback.JobResult

/**
 * Job results waiting to be sent. Result ids are the ids of their rows.
 */
interface JobResultRepository {
    fun containsResult(taskId: Long, taskName: String): Boolean

    /**
     * Takes row ids, the same ids that insertResult returns.
     */
    fun deleteResults(resultIds: List<Long>): Int

    fun getTaskNames(): List<String>

    /**
     * Returns the new row's id, which becomes the result's id.
     */
    fun insertResult(result: JobResult): Long

    fun getResults(taskIds: List<Long>): List<JobResult>

    fun getResultIdsByTaskName(taskName: String): List<Long>
}
