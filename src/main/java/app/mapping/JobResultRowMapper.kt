package app.mapping

import app.measure.callback.JobResult
import app.result.json.EntityMapper
import e.c.b.e.database.JobResultTableRow

/**
 * The row keeps the result's header in its columns and the whole result as text in data, written
 * and read by [payloadMapper] (text to result, result to text).
 */
class JobResultRowMapper(
    private val payloadMapper: EntityMapper<String, JobResult>
) : EntityMapper<JobResultTableRow, JobResult> {

    override fun map(value: JobResultTableRow): JobResult = payloadMapper.map(value.data)

    override fun convertBack(value: JobResult) = JobResultTableRow(
        value.id,
        value.taskId,
        value.taskName,
        value.jobType,
        value.timeOfResult,
        payloadMapper.convertBack(value)
    )
}
