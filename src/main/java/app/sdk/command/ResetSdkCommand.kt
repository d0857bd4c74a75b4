package app.sdk.command

import app.core.ServiceLocator
import app.sdk.core.measurement.db.table.BroadcastReceiverTable
import app.sdk.core.measurement.db.table.CurrentlyRunningTasksTable
import app.sdk.core.measurement.db.table.JobResultsTable
import app.sdk.core.measurement.db.table.KeyValueTable
import app.sdk.core.measurement.db.table.ScheduledTasksTable
import app.sdk.core.measurement.db.table.TaskStatsTable

/**
 * Returns the SDK to its installed state: tasks are cleared, the config is forgotten and every
 * SDK table is emptied.
 */
class ResetSdkCommand(private val serviceLocator: ServiceLocator) : SdkCommand {
    /**
     * Tasks are cleared and the config is forgotten before the tables are emptied.
     */
    override fun run() {
        serviceLocator.taskScheduler().clearAllTasks()
        serviceLocator.configRepository().clearConfig()
        val dataSource = serviceLocator.dataSource()
        // Tables are emptied in list order; a table missing from this list keeps its rows through
        // a reset.
        listOf(
            KeyValueTable, ScheduledTasksTable, CurrentlyRunningTasksTable, JobResultsTable, BroadcastReceiverTable,
            TaskStatsTable
        ).forEach { dataSource.deleteAll(it) }
    }
}
