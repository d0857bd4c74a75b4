/*
 * Implements DataSource on the SQLite database from the service locator's helper, where each table
 * is reached through a DatabaseTable that supplies its name and turns cursor rows into objects.
 * Writes use the writable database and reads the readable one, and both are fetched from the
 * helper on every access. Filters with several values are built as SQL text of ? placeholders by
 * buildWhereClause and buildAndClause, while the values go separately as bind arguments. Every
 * cursor is closed by use after reading.
 */
package app.db.sqlite

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import app.core.ServiceLocator
import app.data.db.DataSource
import app.sdk.core.measurement.db.table.DatabaseTable

class SqliteDao(serviceLocator: ServiceLocator) : DataSource {

    val databaseHelper = serviceLocator.databaseHelper()

    val readableDatabase: SQLiteDatabase get() = databaseHelper.readableDatabase

    val writableDatabase: SQLiteDatabase get() = databaseHelper.writableDatabase

    override fun deleteAll(databaseTable: DatabaseTable<*>): Int {
        return writableDatabase.delete(databaseTable.tableName(), null, null)
    }

    override fun insert(databaseTable: DatabaseTable<*>, contentValues: ContentValues): Long {
        // With CONFLICT_REPLACE, a row that clashes on a unique or primary key is replaced by the
        // new values; the result is the new row id, or -1 on error.
        return writableDatabase.insertWithOnConflict(databaseTable.tableName(), null, contentValues, SQLiteDatabase.CONFLICT_REPLACE)
    }
    override fun deleteById(databaseTable: DatabaseTable<*>, id: Long): Int = deleteByIds(databaseTable, listOf(id))

    override fun deleteByIds(databaseTable: DatabaseTable<*>, ids: List<Long>): Int {
        // Returns before a clause is built, because zero ids would give buildWhereClause an empty
        // string to pass to delete.
        if (ids.isEmpty()) {
            return 0
        }
        // Ids become string bind arguments, so for [3, 7] the clause is "id=? OR id=?" with args
        // ["3", "7"].
        val whereArgs = ids.map { "$it" }.toTypedArray()
        val clause = buildWhereClause("id", whereArgs.size)
        return writableDatabase.delete(databaseTable.tableName(), clause, whereArgs)
    }

    override fun <T> findById(databaseTable: DatabaseTable<T>, id: Long): T? = databaseTable
            .tableName()
            .let { tableName -> readableDatabase.query(tableName, null, "id=?", arrayOf("$id"), null, null, null) }
            ?.use { if (it.moveToFirst()) databaseTable.fromCursor(it) else null }

    override fun <T> query(databaseTable: DatabaseTable<T>, columnNames: Array<String>?, whereColumnNames: List<String>, whereArgs: List<String>): List<T> {
        val result = mutableListOf<T>()
        // A null clause (no columns or no values) selects every row; otherwise the placeholders
        // are bound to whereArgs in order.
        val clause = buildAndClause(whereColumnNames, whereArgs)
        val args = whereArgs.toTypedArray()
        // A null columnNames fetches all columns, and rows come back sorted by id.
        readableDatabase.query(databaseTable.tableName(), columnNames, clause, args, null, null, "id")?.use {
            if (it.moveToFirst()) {
                do {
                    result.add(databaseTable.fromCursor(it))
                } while (it.moveToNext())
            }
        }
        return result
    }

    override fun deleteByColumn(databaseTable: DatabaseTable<*>, columnName: String, columnValues: List<String>): Int {
        // Same guard as deleteByIds, so an empty clause is never built.
        if (columnValues.isEmpty()) {
            return 0
        }
        val whereArgs = columnValues.toTypedArray()
        val clause = buildWhereClause(columnName, whereArgs.size)
        return writableDatabase.delete(databaseTable.tableName(), clause, whereArgs)
    }

    override fun updateById(databaseTable: DatabaseTable<*>, contentValues: ContentValues, id: Long): Long {
        // The count of changed rows is widened to Long; 0 means no row had that id.
        return writableDatabase.update(databaseTable.tableName(), contentValues, "id=?", arrayOf("$id")).toLong()
    }

    override fun <T> query(databaseTable: DatabaseTable<T>, columnNames: List<String>, columnValues: List<String>): List<T> {
        return query(databaseTable, null, columnNames, columnValues)
    }

    override fun count(databaseTable: DatabaseTable<*>): Int {
        // Counts the whole table without a filter and narrows the Long result to Int.
        return DatabaseUtils.queryNumEntries(readableDatabase, databaseTable.tableName()).toInt()
    }

    override fun queryIds(databaseTable: DatabaseTable<*>, projection: String, selection: List<String>, selectionArgs: List<String>): List<Long> {
        val result = mutableListOf<Long>()
        // Reads distinct values of the projection column, filtered through buildAndClause, and the
        // table converts each one to a Long.
        forEachRow(databaseTable, projection, selection, selectionArgs) { cursor ->
            result.add(databaseTable.getLong(projection, cursor))
        }
        return result
    }

    override fun queryColumn(databaseTable: DatabaseTable<*>, columnName: String): List<String> {
        val result = mutableListOf<String>()
        // With no filter, every distinct value of the column is collected in id order, and values
        // the table reads as null are dropped.
        forEachRow(databaseTable, columnName, emptyList(), emptyList()) { cursor ->
            val columnValue = databaseTable.getString(columnName, cursor)
            if (columnValue != null) {
                result.add(columnValue)
            }
        }
        return result
    }

    fun buildAndClause(columnNames: List<String>, columnValues: List<String>): String? {
        // Returns null rather than empty text, so query gets no selection.
        return if (columnNames.isEmpty() || columnValues.isEmpty())
            null else {
            val builder = StringBuilder()
            // The joiner depends only on whether names repeat: ["state","state"] gives "state = ?
            // OR state = ?", which matches any of several values for one column. ["state","name"]
            // gives "state = ? AND name = ?", and a mix such as ["a","a","b"] uses AND throughout.
            val separator = if (columnNames.any { it != columnNames.first() }) " AND " else " OR "
            columnNames.forEachIndexed { index, columnName ->
                builder.append("$columnName = ?")
                if (index < columnNames.size - 1) {
                    builder.append(separator)
                }
            }
            builder.toString()
        }
    }

    // Joins one "column=?" per argument with OR.
    fun buildWhereClause(columnName: String, clauseCount: Int): String {
        // A count of 1 skips the builder, and a count of 0 yields an empty string.
        return if (clauseCount == 1) "$columnName=?" else buildString {
            for (i in 0 until clauseCount) {
                append("$columnName=?")
                if (i < clauseCount - 1) {
                    append(" OR ")
                }
            }
        }
    }

    // Runs [action] on every row of a DISTINCT query; the returned list is never filled.
    fun forEachRow(databaseTable: DatabaseTable<*>, columnName: String, whereColumnNames: List<String>, whereColumnValues: List<String>, action: (Cursor) -> Unit): List<Long> {
        val result = mutableListOf<Long>()
        // DISTINCT is passed as the distinct flag to query.
        val columnNames = arrayOf(columnName)
        val whereClause = buildAndClause(whereColumnNames, whereColumnValues)
        val whereArgs = whereColumnValues.toTypedArray()
        // Besides the distinct flag, only the requested column is fetched, with no grouping or
        // having, ordered by id and with no limit.
        readableDatabase.query(true, databaseTable.tableName(), columnNames, whereClause, whereArgs, null, null, "id", null)?.use {
            if (it.moveToFirst()) {
                do {
                    action(it)
                } while (it.moveToNext())
            }
        }
        return result
    }
}
