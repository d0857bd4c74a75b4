package app.sdk.core

import app.trigger.BaseObserver
import app.storage.LocationRepository

/**
 * Subclasses of this class observe location state
 */
abstract class BaseLocationObserver(protected val locationRepository: LocationRepository) : BaseObserver()
