package app.sdk.command

import app.core.ServiceLocator

/**
 * Turns the SDK off and stops the tasks that are running.
 */
class DisableTrackingCommand(private val serviceLocator: ServiceLocator) : SdkCommand {
    /**
     * The SDK is marked disabled before its running tasks are reset.
     */
    override fun run() {
        serviceLocator.configRepository().setSdkEnabled(false)
        serviceLocator.taskScheduler().resetTasks()
    }
}
