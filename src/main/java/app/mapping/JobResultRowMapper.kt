package app.mapping

import app.measure.callback.JobResult
import app.result.json.EntityMapper
import app.result.json.JsonMapperBase
import e.c.b.e.database.JobResultTableRow
import org.json.JSONObject

/**
 * The row keeps the result's header in its columns and the whole result as JSON in data, written
 * and read by the JSON mapper of its job type. A job type without a mapper maps to null both ways.
 */
class JobResultRowMapper(
    private val jsonMappers: Map<String, JsonMapperBase<out JobResult>>
) : EntityMapper<JobResultTableRow, JobResult> {

    /**
     * A type with no mapper gives null. Data that is not a JSON object makes the JSONObject
     * constructor throw JSONException.
     */
    override fun map(value: JobResultTableRow): JobResult? =
        jsonMappers[value.type]?.fromJson(JSONObject(value.data))

    override fun convertBack(value: JobResult): JobResultTableRow? {
        // Unchecked cast: if the mapper kept under this job type takes another result class,
        // toJson fails with ClassCastException.
        @Suppress("UNCHECKED_CAST")
        val jsonMapper = jsonMappers[value.jobType] as JsonMapperBase<JobResult>? ?: return null
        return JobResultTableRow(
            value.id,
            value.taskId,
            value.taskName,
            value.jobType,
            value.timeOfResult,
            jsonMapper.toJson(value).toString()
        )
    }
}
