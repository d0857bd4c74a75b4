package app.sdk.command

import app.core.ServiceLocator
import app.secrets.SdkInitHelper

/**
 * Initialises the SDK with the API secret, in the process this runs in.
 */
class InitialiseSdkCommand(private val serviceLocator: ServiceLocator, private val apiKey: String) : SdkCommand {
    /**
     * Uses the locator's application context, not any caller's context.
     */
    override fun run() {
        SdkInitHelper.initialise(serviceLocator.applicationContext(), apiKey)
    }
}
