/*
 * Decides whether a task can run by checking that the library classes its jobs need can be loaded.
 * Video jobs need EXOPLAYER, reflection jobs need REFLECTION, and other jobs need nothing, so a
 * task with no such jobs passes.
 */
package cellular.task.check

import android.database.sqlite.SQLiteOpenHelper
import app.jobs.JobType
import app.task.scheduler.Task

class JobClassChecker(private val databaseHelper: SQLiteOpenHelper) {

    fun hasRequiredClasses(task: Task): Boolean {
        for (job in task.jobs) {
            val jobLibraries: List<JobLibrary> = when (job.jobName) {
                JobType.VIDEO.name -> {
                    listOf(JobLibrary.EXOPLAYER)
                }
                JobType.REFLECTION.name -> {
                    listOf(JobLibrary.REFLECTION)
                }
                else -> {
                    emptyList()
                }
            }

            for (jobLibrary in jobLibraries) {
                try {
                    // Class.forName loads and initializes the class. A missing class or a missing
                    // dependency of it fails the whole task at once.
                    Class.forName(jobLibrary.className)
                } catch (e: ClassNotFoundException) {
                    return false
                } catch (e: NoClassDefFoundError) {
                    return false
                }
            }
        }

        return true
    }
}
