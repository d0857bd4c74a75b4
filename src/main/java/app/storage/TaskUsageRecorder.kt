/*
 * Declares a sink that takes one TaskDataUsage record per call.
 */
package app.storage

import app.stats.TaskDataUsage

interface TaskUsageRecorder {
    fun recordUsage(taskDataUsage: TaskDataUsage)
}
