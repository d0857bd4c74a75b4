/*
 * Converts a RecordInput into a Record, copying its id, name, state and jobs and passing an empty
 * string as the second constructor argument.
 */
package app.db.sqlite

import e.c.b.e.database.RecordInput
import app.result.json.Mapper
import app.measurement.model.Record

class ItemMapper : Mapper<RecordInput, Record> {

    override fun map(input: RecordInput): Record {
        return Record(
            input.id,
            "",
            input.name,
            input.state,
            input.jobs)
    }
}
