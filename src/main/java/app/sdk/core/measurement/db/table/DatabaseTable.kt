package app.sdk.core.measurement.db.table

import android.content.ContentValues
import android.database.Cursor

/**
 * One SQLite table: its name, and how a row of type T is read from a cursor and written as values.
 */
interface DatabaseTable<T> {
    fun tableName(): String

    fun fromCursor(cursor: Cursor): T

    fun toContentValues(item: T): ContentValues

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks the column, for
     * example after a narrow projection.
     */
    fun getLong(column: String, cursor: Cursor): Long = cursor.getLong(cursor.getColumnIndexOrThrow(column))

    /**
     * Null for an SQL NULL.
     */
    fun getString(column: String, cursor: Cursor): String? = cursor.getString(cursor.getColumnIndexOrThrow(column))
}
