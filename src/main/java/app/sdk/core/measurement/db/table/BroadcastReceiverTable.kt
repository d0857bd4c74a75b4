/*
 * Stores receiver rows, each an id and a required name, in the broadcast_receivers table.
 */
package app.sdk.core.measurement.db.table

import android.content.ContentValues
import android.database.Cursor
import e.c.b.e.database.BroadcastReceiverTableRow

object BroadcastReceiverTable :
    SqlTable<BroadcastReceiverTableRow>("broadcast_receivers", "id INTEGER PRIMARY KEY, name TEXT NOT NULL") {
    /**
     * The !! throws on a null name, which the NOT NULL column keeps out of stored rows.
     */
    override fun fromCursor(cursor: Cursor) = BroadcastReceiverTableRow(getLong("id", cursor), getString("name", cursor)!!)

    override fun toContentValues(item: BroadcastReceiverTableRow) = ContentValues().apply {
        put("id", item.id)
        put("name", item.name)
    }
}
