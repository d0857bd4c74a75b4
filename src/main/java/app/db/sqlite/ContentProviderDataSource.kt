/*
 * Stores and reads table rows through a content provider, using one URI per table taken from the
 * uri provider. Every operation goes through executeTransaction, which acquires a provider client
 * for that URI, runs one call on it, reports any exception to the crash reporter and then frees
 * the client. Selections are built as "?" clauses by buildWhereClause or buildSelection, and the
 * values are passed separately as arguments. A missing provider or a thrown exception shows up as
 * null from executeTransaction, which the public methods turn into 0, -1, null or an empty list.
 */
package app.db.sqlite

import android.annotation.SuppressLint
import android.content.ContentProviderClient
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import app.core.DeviceSdk
import app.common.crash.CrashReporter
import app.sdk.core.db.uri.UriProvider
import app.data.db.DataSource
import app.sdk.core.measurement.db.table.DatabaseTable

/**
 * Implementation of [DataSource] that works with data through [android.content.ContentProvider].
 */
class ContentProviderDataSource(private val contentResolver: ContentResolver,
                                private val sdkProviderUris: UriProvider,
                                private val deviceSdk: DeviceSdk,
                                private val crashReporter: CrashReporter) : DataSource {

    /**
     * Queries rows whose id matches and maps only the first one through the table's fromCursor. It
     * returns null when no row matches, when no client was acquired or when the call threw.
     */
    override fun <T> findById(databaseTable: DatabaseTable<T>, id: Long): T? {
        val uri = sdkProviderUris.uriFor(databaseTable)
        val result = executeTransaction(contentResolver, uri) {
            it?.query(uri, null, "id=?", arrayOf(id.toString()), null)
        }
        return result?.use { cursor -> if (cursor.moveToFirst()) databaseTable.fromCursor(cursor) else null }
    }

    /**
     * Deletes all listed ids in one call with an OR chain. For example, ids [4, 9] give "id=? OR
     * id=?" with args ["4", "9"]. It returns the provider's deleted count, or 0 on failure. An
     * empty list returns early because buildWhereClause would give an empty string.
     */
    override fun deleteByIds(databaseTable: DatabaseTable<*>, ids: List<Long>): Int {
        if (ids.isEmpty()) return 0

        val uri = sdkProviderUris.uriFor(databaseTable)
        val stringIds = ids.map { it.toString() }.toTypedArray()
        val where = buildWhereClause("id", stringIds.size)
        val deletedRowsCount = executeTransaction(contentResolver, uri) {
            it?.delete(uri, where, stringIds)
        }
        return deletedRowsCount ?: 0
    }

    /**
     * As in deleteByIds, an empty list deletes nothing: an empty where clause would delete every
     * row.
     */
    override fun deleteByColumn(databaseTable: DatabaseTable<*>, columnName: String,
                                columnValues: List<String>): Int {
        if (columnValues.isEmpty()) return 0
        val uri = sdkProviderUris.uriFor(databaseTable)
        val values = columnValues.toTypedArray()
        val where = buildWhereClause(columnName, values.size)
        val deletedRowsCount = executeTransaction(contentResolver, uri) {
            it?.delete(uri, where, values)
        }
        return deletedRowsCount ?: 0
    }

    /**
     * Delegates with a null projection, so every column is fetched for fromCursor.
     */
    override fun <T> query(
            databaseTable: DatabaseTable<T>,
            columnNames: List<String>,
            columnValues: List<String>
    ): List<T> {
        return query(databaseTable, null, columnNames, columnValues)
    }

    /**
     * Collects one Long per row of the projected column, read through the table's getLong. The
     * DISTINCT prefix added by queryCursor drops repeated values, and rows come ordered by id.
     */
    override fun queryIds(databaseTable: DatabaseTable<*>, projection: String,
                          selection: List<String>, selectionArgs: List<String>): List<Long> {
        val result = arrayListOf<Long>()
        queryCursor(databaseTable, projection, selection, selectionArgs) { cursor ->
            result.add(databaseTable.getLong(projection, cursor))
        }
        return result
    }

    /**
     * A null selection makes the provider delete every row of the table. The result is its
     * reported count, or 0 when the call failed.
     */
    override fun deleteAll(databaseTable: DatabaseTable<*>): Int {
        val uri = sdkProviderUris.uriFor(databaseTable)

        val deletedItemsCount = executeTransaction(contentResolver, uri) { it?.delete(uri, null, null) }
        return deletedItemsCount ?: 0
    }

    /**
     * Goes through the list path, so a single id yields the clause "id=?".
     */
    override fun deleteById(databaseTable: DatabaseTable<*>, id: Long): Int {
        return deleteByIds(databaseTable, listOf(id))
    }

    /**
     * Reads the distinct values of one column across all rows, since both lists are empty and
     * buildSelection then gives null. Null strings are skipped, so the list can be shorter than
     * the row count.
     */
    override fun queryColumn(databaseTable: DatabaseTable<*>, columnName: String): List<String> {
        val result = arrayListOf<String>()
        queryCursor(databaseTable, columnName, emptyList(), emptyList()) { cursor ->
            databaseTable.getString(columnName, cursor)?.let { result.add(it) }
        }
        return result
    }

    /**
     * Widens the provider's int update count to Long. It is 0 when no row matched, no client was
     * acquired or the call threw.
     */
    override fun updateById(databaseTable: DatabaseTable<*>, contentValues: ContentValues, id: Long): Long {
        val uri = sdkProviderUris.uriFor(databaseTable)
        val updatedCount = executeTransaction(contentResolver, uri) {
            val updatedRows = it?.update(uri, contentValues, "id=?", arrayOf(id.toString()))
            return@executeTransaction updatedRows?.toLong() ?: 0L
        }
        return updatedCount ?: 0L
    }

    /**
     * columnValues become the selection args in order, so their number must match the one "?" per
     * column name. Each row is mapped through fromCursor in id order. Empty lists give a null
     * selection and return the whole table.
     */
    override fun <T> query(databaseTable: DatabaseTable<T>, projection: Array<String>?,
                               columnNames: List<String>, columnValues: List<String>): List<T> {
        val result = mutableListOf<T>()
        val uri = sdkProviderUris.uriFor(databaseTable)
        val selection = buildSelection(columnNames, columnValues)
        // The cursor is read and closed inside the transaction, before the client is freed.
        executeTransaction(contentResolver, uri) { client ->
            client?.query(uri, projection, selection, columnValues.toTypedArray(), "id")?.use { cursor ->
                if (cursor.moveToFirst()) {
                    do result.add(databaseTable.fromCursor(cursor)) while (cursor.moveToNext())
                }
            }
        }
        return result
    }

    override fun insert(databaseTable: DatabaseTable<*>, contentValues: ContentValues): Long {
        val uri = sdkProviderUris.uriFor(databaseTable)
        val insertedUri = executeTransaction(contentResolver, uri) {
            it?.insert(uri, contentValues)
        }
        // The provider answers the new row's uri; -1 when nothing was inserted or the call failed.
        return insertedUri?.let { ContentUris.parseId(it) } ?: -1L
    }

    /**
     * Counts rows by querying only the id column and reading the cursor's row count. It returns 0
     * on failure.
     */
    override fun count(databaseTable: DatabaseTable<*>): Int {
        val uri = sdkProviderUris.uriFor(databaseTable)
        val projection = arrayOf("id")
        val rowCount = executeTransaction(contentResolver, uri) {
            it?.query(uri, projection, null, null, null)?.use { it.count }
        }
        return rowCount ?: 0
    }

    /**
     * Joins one "column=?" term per value with OR. For example, count 3 gives "id=? OR id=? OR
     * id=?", and count 0 gives an empty string.
     */
    fun buildWhereClause(columnName: String, count: Int): String {
        if (count == 1) return "$columnName=?"

        val result = StringBuilder()
        for (index in 0 until count) {
            result.append("$columnName=?")
            if (index < count - 1) result.append(" OR ")
        }
        return result.toString()
    }

    // Different columns are joined with AND, a repeated single column with OR.
    fun buildSelection(columnNames: List<String>, columnValues: List<String>): String? {
        // Null means no selection, so the caller's query matches every row.
        if (columnNames.isEmpty() || columnValues.isEmpty()) return null
        // Columns ["type", "type"] give "type = ? OR type = ?", while ["type", "state"] give "type
        // = ? AND state = ?". A single column gets no separator.
        val separator = if (columnNames.any { it != columnNames.first() }) " AND " else " OR "
        return StringBuilder().apply {
            columnNames.forEachIndexed { index, columnName ->
                append("$columnName = ?")
                if (index < columnNames.size - 1) append(separator)
            }
        }.toString()
    }

    /**
     * The client is null when no provider serves the uri, so function must accept null; every
     * caller here then yields null. An exception from acquiring the client or from function is
     * reported and becomes a null result instead of propagating. The lint suppression rests on
     * hasCloseSupport choosing close() only where the device supports it.
     */
    @SuppressLint("NewApi")
    fun <T> executeTransaction(
            resolver: ContentResolver,
            uri: Uri,
            function: (ContentProviderClient?) -> T?
    ): T? {
        var client: ContentProviderClient? = null
        try {
            client = resolver.acquireContentProviderClient(uri)
            return function(client)
        } catch (exception: Exception) {
            crashReporter.report("Exception when executing transaction in ContentProviderDataBaseSource", exception)
        } finally {
            when {
                // close() is used where the device supports it, release() otherwise, also when
                // function throws.
                deviceSdk.hasCloseSupport() -> client?.close()
                else -> client?.release()
            }
        }
        return null
    }

    /**
     * Runs a DISTINCT query on one column with the given selection, sorted by id, and hands each
     * row to consumer while the cursor is open. The cursor is closed after the last row, so
     * consumer must copy values out rather than keep the cursor.
     */
    fun queryCursor(table: DatabaseTable<*>, projection: String,
                    selection: List<String>, selectionArgs: List<String>,
                    consumer: (Cursor) -> Unit): List<Long> {
        val result = arrayListOf<Long>()
        val uri = sdkProviderUris.uriFor(table)
        executeTransaction(contentResolver, uri) { client ->
            client?.query(uri,
                    arrayOf("DISTINCT $projection"),
                    buildSelection(selection, selectionArgs),
                    selectionArgs.toTypedArray(), "id")?.use { cursor ->
                if (cursor.moveToFirst()) {
                    do consumer(cursor) while (cursor.moveToNext())
                }
            }
        }
        return result
    }
}
