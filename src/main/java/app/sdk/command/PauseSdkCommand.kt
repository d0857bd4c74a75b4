package app.sdk.command

import app.core.ServiceLocator

/**
 * Stops monitoring: running tasks stop and the common receivers stop listening. The config and
 * the scheduled tasks stay for the next start.
 */
class PauseSdkCommand(private val serviceLocator: ServiceLocator) : SdkCommand {
    /**
     * register(false) stops the receivers. Tasks are reset rather than cleared, so they remain for
     * the next start.
     */
    override fun run() {
        serviceLocator.taskScheduler().resetTasks()
        serviceLocator.triggerRegistry().register(false)
    }
}
