package app.storage

import app.measurement.model.Record

/**
 * Lists the stored tasks and job results for diagnostics.
 */
interface TaskRepositoryContract {
    /**
     * One record per stored task or job result.
     */
    fun getTaskRecords(): List<Record>
}
