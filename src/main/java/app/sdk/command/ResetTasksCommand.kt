package app.sdk.command

import app.core.ServiceLocator

/**
 * Stops the running tasks and runs the scheduled ones again, in order.
 */
class ResetTasksCommand(private val serviceLocator: ServiceLocator) : SdkCommand {
    /**
     * Running tasks are reset before the sorted tasks run again.
     */
    override fun run() {
        serviceLocator.taskScheduler().resetTasks()
        serviceLocator.taskScheduler().runSortedTasks()
    }
}
