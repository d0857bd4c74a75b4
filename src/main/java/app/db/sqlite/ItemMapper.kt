package app.db.sqlite

import e.c.b.e.database.RecordInput
import app.secrets.mapper.Mapper
import app.measurement.model.Record

class ItemMapper : Mapper<Any, Any> {

    override fun map(input: Any): Any {
        // The cast throws ClassCastException for any input that is not a RecordInput.
        input as RecordInput
        // The second Record field is always set to an empty string.
        return Record(
            input.id,
            "",
            input.name,
            input.value,
            input.extra)
    }
}
