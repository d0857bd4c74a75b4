package app.sdk.command

import app.core.ServiceLocator

/**
 * Clears every task and stops the common receivers.
 */
class ShutdownSdkCommand(private val serviceLocator: ServiceLocator) : SdkCommand {
    /**
     * Unlike ResetSdkCommand, this keeps the config and the tables.
     */
    override fun run() {
        serviceLocator.taskScheduler().clearAllTasks()
        serviceLocator.receiverRegistrar().unregisterCommonReceivers()
    }
}
