package app.result.json

import app.measure.callback.JobResult
import org.json.JSONObject

/**
 * Stores one result type as JSON. Every stored result starts with the same header: id, task_id,
 * task_name, job_type, data_endpoint and time_of_result.
 */
abstract class JsonMapperBase<T : JobResult> {

    /**
     * Must read back exactly the keys toJson writes for the same type.
     */
    abstract fun fromJson(input: JSONObject): T

    abstract fun toJson(input: T): JSONObject

    /**
     * Reads the header; a missing key throws JSONException.
     */
    fun readHeader(json: JSONObject): Header = Header(
        json.getLong("id"),
        json.getLong("task_id"),
        json.getString("task_name"),
        json.getString("job_type"),
        json.getString("data_endpoint"),
        json.getLong("time_of_result")
    )

    /**
     * Starts from payload(), which writes the same header keys readHeader reads, so subclasses add
     * only their own fields.
     */
    fun baseToJson(input: JobResult): JSONObject = JSONObject(input.payload())

    data class Header(
        val id: Long,
        val taskId: Long,
        val taskName: String,
        val jobType: String,
        val dataEndpoint: String,
        val timeOfResult: Long
    )
}
