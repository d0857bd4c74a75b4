/*
 * Immutable row of per-task network statistics: integer network type codes, a generation label,
 * and execution counts split by foreground and background, with every data usage figure stored as
 * a string.
 */
package e.c.b.e.database

data class TaskStatsTableRow(
    val id: Long,
    val taskName: String,
    val networkType: Int,
    val networkConnectionType: Int,
    val networkGeneration: String,
    val consumptionForDay: String,
    val foregroundExecutionCount: Int,
    val backgroundExecutionCount: Int,
    val foregroundDataUsage: String,
    val backgroundDataUsage: String,
    val foregroundDownloadDataUsage: String,
    val backgroundDownloadDataUsage: String,
    val foregroundUploadDataUsage: String,
    val backgroundUploadDataUsage: String
)
