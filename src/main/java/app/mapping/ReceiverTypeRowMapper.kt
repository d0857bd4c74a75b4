package app.mapping

import app.result.json.EntityMapper
import app.sdk.core.domain.receiver.ReceiverType
import e.c.b.e.database.BroadcastReceiverTableRow

/**
 * Each receiver type has a fixed row id (its ordinal plus one), so storing a type twice keeps one
 * row.
 */
class ReceiverTypeRowMapper : EntityMapper<BroadcastReceiverTableRow, ReceiverType> {
    /**
     * A stored name that is no ReceiverType constant throws IllegalArgumentException.
     */
    override fun map(value: BroadcastReceiverTableRow): ReceiverType = ReceiverType.valueOf(value.name)

    /**
     * Ids start at 1, so reordering ReceiverType's constants changes the ids of types already
     * stored.
     */
    override fun convertBack(value: ReceiverType) = BroadcastReceiverTableRow(value.ordinal + 1L, value.name)
}
