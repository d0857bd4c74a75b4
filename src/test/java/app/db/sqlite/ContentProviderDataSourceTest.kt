/*
 * Checks ContentProviderDataSource on the job results table, reached through the content provider.
 * Insert answers the new row id, a column named twice matches either of its values, and deleting
 * by an empty value list removes nothing.
 */
package app.db.sqlite

import app.sdk.core.measurement.db.table.JobResultsTable
import e.c.b.e.database.JobResultTableRow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContentProviderDataSourceTest {

    private val dataSource = providerDataSource()

    /**
     * Every inserted row shares the other column values, so only the id and the task id tell rows
     * apart.
     */
    private fun insert(id: Long, taskId: Long) = dataSource.insert(
        JobResultsTable,
        JobResultsTable.toContentValues(JobResultTableRow(id, taskId, "core", "PING", 1_000L, "{}"))
    )

    @Test
    fun insertAnswersTheNewRowId() {
        assertEquals(42L, insert(42L, 7L))
        assertEquals(43L, insert(43L, 7L))
    }

    @Test
    fun aRepeatedColumnMatchesAnyOfItsValues() {
        insert(1L, 10L)
        insert(2L, 20L)
        insert(3L, 30L)

        // The column list pairs with the value list index by index. Both entries name task_id, so
        // tasks 10 and 30 match and the row of task 20 is left out.
        val rows = dataSource.query(JobResultsTable, listOf("task_id", "task_id"), listOf("10", "30"))

        assertEquals(listOf(1L, 3L), rows.map { it.id })
    }

    @Test
    fun deletingByNoValuesKeepsEveryRow() {
        insert(1L, 10L)

        // An empty value list matches no row, so 0 rows are deleted and the count stays at 1.
        assertEquals(0, dataSource.deleteByColumn(JobResultsTable, "task_id", emptyList()))
        assertEquals(1, dataSource.count(JobResultsTable))
    }
}
