package app.measure.callback

import org.json.JSONObject

/**
 * Common header of every result a job produces: who made it, for which task, and where it is
 * uploaded. Results sort by [sortKey], the time of the result unless a subclass says otherwise.
 */
abstract class JobResult {
    abstract val id: Long
    abstract val taskId: Long
    abstract val taskName: String
    abstract val jobType: String
    abstract val dataEndpoint: String
    abstract val timeOfResult: Long

    val time: Long
        get() = timeOfResult

    /**
     * Typed Comparable<*>, so a subclass may sort by a key of another type; the default is
     * timeOfResult.
     */
    open val sortKey: Comparable<*>
        get() = timeOfResult

    /**
     * Set by [discard] for a result that cannot be uploaded, so its owner can drop it.
     */
    var isDiscarded: Boolean = false
        /**
         * Only discard() sets it, and nothing in this class clears it.
         */
        private set

    fun discard() {
        isDiscarded = true
    }

    fun id(): String = id.toString()

    /**
     * The header as JSON, under the keys the storage mappers read back.
     */
    fun payload(): String = JSONObject()
        .put("id", id)
        .put("task_id", taskId)
        .put("task_name", taskName)
        .put("job_type", jobType)
        .put("data_endpoint", dataEndpoint)
        .put("time_of_result", timeOfResult)
        .toString()
}
