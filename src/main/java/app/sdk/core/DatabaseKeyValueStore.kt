/*
 * Stores every value as a string row keyed by name in a database table and converts it back on
 * read, with all access locked on the data source. A lookup scans the table's query result for a
 * matching key. Each write deletes any row for the key before inserting, so every key written here
 * keeps one row.
 */
package app.sdk.core

import app.data.db.DataSource
import e.c.b.e.database.KeyValueTableRow
import app.sdk.core.measurement.db.table.DatabaseTable
import app.service.keyvalue.KeyValueStore

/**
 * Implementation of the key value storage contract, backed by a database table.
 * All access is synchronized on the data source.
 */
class DatabaseKeyValueStore(
    private val dataSource: DataSource,
    private val keyValueTable: DatabaseTable<KeyValueTableRow>
) : KeyValueStore {

    override fun remove(key: String) {
        synchronized(dataSource) {
            deleteRow(key)
        }
    }

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return synchronized(dataSource) {
            // toBoolean gives true only for "true", ignoring case; any other stored text reads as
            // false.
            findRow(key)?.let { result ->
                result.value.toBoolean()
            } ?: defaultValue
        }
    }

    override fun getLong(key: String, defaultValue: Long): Long {
        return synchronized(dataSource) {
            // A stored value that is not a decimal long makes toLong throw instead of returning
            // the default.
            findRow(key)?.let { result ->
                result.value.toLong()
            } ?: defaultValue
        }
    }

    override fun getString(key: String, defaultValue: String?): String? {
        return synchronized(dataSource) {
            findRow(key)?.let { result ->
                result.value
            } ?: defaultValue
        }
    }

    override fun store(key: String, value: Boolean) {
        synchronized(dataSource) {
            // The JVM monitor is reentrant, so the nested synchronized in the String overload
            // takes the same lock again without blocking.
            store(key, value.toString())
        }
    }

    override fun store(key: String, value: String) {
        synchronized(dataSource) {
            // Doing the delete and the insert under one lock keeps another writer using this class
            // from adding a second row in between.
            deleteRow(key)
            val values = keyValueTable.toContentValues(KeyValueTableRow(key, value))
            dataSource.insert(keyValueTable, values)
        }
    }

    override fun putLong(key: String, value: Long) {
        synchronized(dataSource) {
            store(key, value.toString())
        }
    }

    fun deleteRow(key: String) {
        synchronized(dataSource) {
            dataSource.deleteByColumn(keyValueTable, "id", listOf(key))
        }
    }

    fun findRow(key: String): KeyValueTableRow? {
        return synchronized(dataSource) {
            dataSource.query(keyValueTable)
                .find { row -> row?.key == key }
        }
    }
}
