/*
 * Holds one task run's usage record: network identifiers, the collection time, and execution
 * counts and byte totals, each split into foreground and background for total, download and
 * upload.
 */
package app.stats

import e.c.b.e.network.NetworkType

data class TaskDataUsage(
    val taskName: String,
    val networkType: Int,
    val networkConnectionType: Int,
    val networkGeneration: NetworkType,
    val collectionTime: Long,
    val foregroundExecutionCount: Int,
    val backgroundExecutionCount: Int,
    val foregroundDataUsage: Long,
    val backgroundDataUsage: Long,
    val foregroundDownloadDataUsage: Long,
    val backgroundDownloadDataUsage: Long,
    val foregroundUploadDataUsage: Long,
    val backgroundUploadDataUsage: Long
) {
    companion object
}
