package app.sdk.command

import app.core.ServiceLocator

/**
 * Records whether the host app is on screen.
 */
class SetAppVisibilityCommand(private val serviceLocator: ServiceLocator, private val appVisible: Boolean) : SdkCommand {
    override fun run() {
        // The field is volatile, so a value written here is seen by reads on any thread.
        serviceLocator.appVisibility().isAppVisible = appVisible
    }
}
