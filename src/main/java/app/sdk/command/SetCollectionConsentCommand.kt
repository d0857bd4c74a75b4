package app.sdk.command

import app.core.ServiceLocator

/**
 * Stores the user's collection consent; the common receivers listen only while it is given.
 * Consent given in an SDK process that has started starts the tasks, as INITIALISE_TASKS does.
 */
class SetCollectionConsentCommand(private val serviceLocator: ServiceLocator, private val consentGiven: Boolean) :
    SdkCommand {
    override fun run() {
        serviceLocator.privacy().markGdprConsentGiven(consentGiven)
        serviceLocator.triggerRegistry().register(consentGiven)
        // Withdrawn consent only stops the receivers. Tasks start only when consent is given and
        // the locator has started.
        if (consentGiven && serviceLocator.started.get()) serviceLocator.scheduler().start()
    }
}
