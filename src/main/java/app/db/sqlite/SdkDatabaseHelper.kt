/*
 * Creates the SDK SQLite database at version 1, running each listed table's create statement in
 * list order.
 */
package app.db.sqlite

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.sdk.core.measurement.db.table.BroadcastReceiverTable
import app.sdk.core.measurement.db.table.CurrentlyRunningTasksTable
import app.sdk.core.measurement.db.table.JobResultsTable
import app.sdk.core.measurement.db.table.KeyValueTable
import app.sdk.core.measurement.db.table.ScheduledTasksTable
import app.sdk.core.measurement.db.table.TaskStatsTable

/**
 * Opens the SDK database and creates its tables.
 */
class SdkDatabaseHelper(context: Context) : SQLiteOpenHelper(context, "raltatia_sdk.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        tables.forEach { db.execSQL(it.createStatement()) }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // On any version change, every listed table is dropped and then recreated empty, so all
        // stored rows are lost.
        tables.forEach { db.execSQL("DROP TABLE IF EXISTS ${it.tableName()}") }
        onCreate(db)
    }

    companion object {
        /**
         * This list is also the set of names SdkDataProvider accepts, so a table left out here is
         * neither created nor reachable through the provider.
         */
        val tables = listOf(
            KeyValueTable,
            ScheduledTasksTable,
            CurrentlyRunningTasksTable,
            JobResultsTable,
            BroadcastReceiverTable,
            TaskStatsTable
        )
    }
}
