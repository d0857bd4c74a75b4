/*
 * Stores string key-value pairs in the key_value table, one row per key.
 */
package app.sdk.core.measurement.db.table

import android.content.ContentValues
import android.database.Cursor
import e.c.b.e.database.KeyValueTableRow

/**
 * The key is stored in the id column.
 */
object KeyValueTable : SqlTable<KeyValueTableRow>("key_value", "id TEXT PRIMARY KEY, value TEXT NOT NULL") {
    override fun fromCursor(cursor: Cursor) = KeyValueTableRow(getString("id", cursor)!!, getString("value", cursor)!!)

    override fun toContentValues(item: KeyValueTableRow) = ContentValues().apply {
        // Because the key is the primary key, a second row with the same key conflicts with the
        // first.
        put("id", item.key)
        put("value", item.value)
    }
}
