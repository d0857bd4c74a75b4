/*
 * Records which receiver types are active by storing one row per ReceiverType, keyed by name for
 * lookups and by row id for deletion. Conversion to rows goes through an EntityMapper, and a
 * failed conversion yields 0 or -1 instead of a database call.
 */
package app.storage

import app.sdk.core.domain.receiver.ReceiverType
import app.data.db.DataSource
import e.c.b.e.database.BroadcastReceiverTableRow
import app.sdk.core.measurement.db.table.DatabaseTable
import app.result.json.EntityMapper

class ReceiverTypeTableRepository(
    private val dataSource: DataSource,
    private val mapper: EntityMapper<BroadcastReceiverTableRow, ReceiverType>,
    private val databaseTable: DatabaseTable<BroadcastReceiverTableRow>,
) : ReceiverTypeRepository {


    /**
     * The row to delete is found by the id the mapper puts on the converted row; 0 is returned
     * when conversion fails.
     */
    override fun removeReceiverType(receiverType: ReceiverType): Int {
        val row = mapper.convertBack(receiverType)
        row?.let {
            return dataSource.deleteById(databaseTable, it.id)
        } ?: let {
            return 0
        }
    }

    override fun insertReceiverType(receiverType: ReceiverType): Long {
        val row = mapper.convertBack(receiverType) ?: let {
            return -1L
        }
        return dataSource.insert(databaseTable, databaseTable.toContentValues(row))
    }

    override fun containsReceiverType(receiverType: ReceiverType): Boolean {

        val rows = dataSource.query(
            databaseTable,
            listOf("name"),
            listOf(receiverType.name)
        )
        // True only when exactly one row has this name; zero or duplicate rows both give false.
        return rows.size == 1
    }
}
