package app.sdk.command

import app.core.ServiceLocator

/**
 * Starts the scheduler: the config is refreshed and the tasks it names are run.
 */
class StartSdkCommand(private val serviceLocator: ServiceLocator) : SdkCommand {
    /**
     * The same call EnableTrackingCommand makes, without changing the enabled flag.
     */
    override fun run() {
        serviceLocator.scheduler().start()
    }
}
