package app.sdk.core

import app.sdk.core.data.observer.BaseObserver
import app.storage.LocationRepository

/**
 * Subclasses of this class observe location state
 */
abstract class BaseLocationObserver(protected val locationRepository: LocationRepository) : BaseObserver()
