package app.core

import app.sdk.core.DeviceIdGenerator

/**
 * Runs once start-up is done: from then on the installation has its id, stamped with the time of
 * the SDK's first start.
 */
class DataInitialiser(private val idProvider: DeviceIdGenerator) {
    fun start() {
        // The returned id is dropped; the call is made so that it exists and is stored.
        idProvider.getOrCreateDeviceId()
    }
}
