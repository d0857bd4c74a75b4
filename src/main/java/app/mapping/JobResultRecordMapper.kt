package app.mapping

import app.measurement.model.Record
import app.result.json.Mapper
import e.c.b.e.database.JobResultTableRow

/**
 * A stored job result as a diagnostic record: typed by its job type, with its data as value and its
 * time as extra.
 */
class JobResultRecordMapper : Mapper<JobResultTableRow, Record> {
    /**
     * The time goes out as extra in decimal text of its milliseconds; id, type, name and data pass
     * as they are.
     */
    override fun map(value: JobResultTableRow) =
        Record(value.id, value.type, value.taskName, value.data, value.timeInMillis.toString())
}
