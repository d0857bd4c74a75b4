/*
 * Checks DataUsageRecorder against a provider-backed TaskStatsTable. Samples from the same
 * calendar day are folded into one row stamped at that day's local midnight, with foreground and
 * background counts and bytes added up. A sample from the next day starts a new row. Adding a row
 * to a table that already holds 730 drops the oldest one.
 */
package app.sdk.core

import app.db.sqlite.providerDataSource
import app.mapping.TaskStatsRowMapper
import app.sdk.core.measurement.db.table.TaskStatsTable
import app.stats.TaskDataUsage
import e.c.b.e.network.NetworkType
import java.util.GregorianCalendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataUsageRecorderTest {

    private val dataSource = providerDataSource()
    private val mapper = TaskStatsRowMapper()
    private val recorder = DataUsageRecorder(dataSource, mapper, TaskStatsTable)

    /**
     * Builds one sample. A foreground sample puts count 1 and its bytes in the foreground fields,
     * and a background sample puts them in the background fields, so a folded row can be compared
     * field by field.
     */
    private fun usage(time: Long, foreground: Boolean, bytes: Long, task: String = "core") = TaskDataUsage(
        task, 1, 0, NetworkType.FOUR_G, time,
        if (foreground) 1 else 0, if (foreground) 0 else 1,
        if (foreground) bytes else 0, if (foreground) 0 else bytes, 0, 0, 0, 0
    )

    @Test
    fun foldsTheSamplesOfOneDayIntoOneRow() {
        recorder.recordUsage(usage(GregorianCalendar(2024, 0, 15, 1, 0).timeInMillis, true, 100))
        recorder.recordUsage(usage(GregorianCalendar(2024, 0, 15, 23, 0).timeInMillis, false, 50))
        recorder.recordUsage(usage(GregorianCalendar(2024, 0, 16, 9, 0).timeInMillis, true, 10))

        val days = dataSource.query(TaskStatsTable).map(mapper::map)

        val midnight = GregorianCalendar(2024, 0, 15).timeInMillis
        assertEquals(2, days.size)
        // The expected 15 January row combines the 01:00 foreground sample (1 run, 100 bytes) and
        // the 23:00 background sample (1 run, 50 bytes), collected at midnight.
        assertEquals(
            usage(midnight, true, 100).copy(backgroundExecutionCount = 1, backgroundDataUsage = 50),
            days[0]
        )
        assertEquals(GregorianCalendar(2024, 0, 16).timeInMillis, days[1].collectionTime)
    }

    @Test
    fun keepsTheNewest730Rows() {
        repeat(730) {
            // These rows are inserted straight into the table, bypassing the recorder, each with
            // its own task name and one day (86,400,000 ms) apart from the epoch.
            val row = mapper.convertBack(usage(it * 86_400_000L, true, 1, "task$it"))
            // The id column is removed so that the database assigns each row its own id.
            dataSource.insert(TaskStatsTable, TaskStatsTable.toContentValues(row).apply { remove("id") })
        }
        val oldest = dataSource.query(TaskStatsTable).first().id

        recorder.recordUsage(usage(GregorianCalendar(2024, 0, 15).timeInMillis, true, 100))

        val ids = dataSource.query(TaskStatsTable).map { it.id }
        assertEquals(730, ids.size)
        // The new sample would make 731 rows, so one is dropped: the count stays at 730 and the
        // first row's id is gone.
        assertFalse(oldest in ids)
    }
}
