package app.sdk.command

import app.core.ServiceLocator

/**
 * Turns the SDK on and starts its tasks.
 */
class EnableTrackingCommand(private val serviceLocator: ServiceLocator) : SdkCommand {
    /**
     * The enabled flag is set before the scheduler starts.
     */
    override fun run() {
        serviceLocator.configRepository().setSdkEnabled(true)
        serviceLocator.scheduler().start()
    }
}
