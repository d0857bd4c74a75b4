package app.sdk.command

import app.core.ServiceLocator

/**
 * Stores the user's collection consent; the common receivers listen only while it is given.
 */
class SetCollectionConsentCommand(private val serviceLocator: ServiceLocator, private val consentGiven: Boolean) :
    SdkCommand {
    override fun run() {
        serviceLocator.privacy().markGdprConsentGiven(consentGiven)
        serviceLocator.triggerRegistry().register(consentGiven)
    }
}
