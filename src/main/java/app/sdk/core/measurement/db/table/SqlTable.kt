package app.sdk.core.measurement.db.table

import android.database.Cursor

/**
 * A table of the SDK database, with the column definitions its CREATE statement uses.
 */
abstract class SqlTable<T>(private val name: String, private val columns: String) : DatabaseTable<T> {
    override fun tableName(): String = name

    /**
     * IF NOT EXISTS leaves an existing table and its columns as they are, so a schema change needs
     * its own migration.
     */
    fun createStatement(): String = "CREATE TABLE IF NOT EXISTS $name ($columns)"

    fun getInt(column: String, cursor: Cursor): Int = cursor.getInt(cursor.getColumnIndexOrThrow(column))

    /**
     * Any nonzero integer reads as true.
     */
    fun getBoolean(column: String, cursor: Cursor): Boolean = getInt(column, cursor) != 0
}
