package app.sdk.core.domain.location

import app.measurement.model.DeviceLocation
import app.measurement.model.LocationConfig
import app.storage.DateTimeRepository
import app.storage.LocationRepository

/**
 * A location is valid when it has coordinates and is no older than the configured freshness.
 */
class LocationValidator(
    private val locationConfig: LocationConfig,
    private val dateTimeRepository: DateTimeRepository
) {
    /**
     * distanceFreshnessInMeters is converted to Float for distance comparisons.
     */
    val settings = Settings(locationConfig.distanceFreshnessInMeters.toFloat())

    /** Told when a location checked later by DelayedCheckTask is still not valid. */
    @JvmField
    var listener: LocationRepository.LocationListener? = null

    /**
     * The age limit is inclusive: a location exactly freshnessTimeInMillis old is still valid. A
     * location without coordinates never is.
     */
    fun isValid(location: DeviceLocation): Boolean =
        location.hasCoordinates() &&
            location.ageMillis(dateTimeRepository, locationConfig) <= locationConfig.freshnessTimeInMillis

    /** [minDistance]: metres a new location must be from the last one to count as a change. */
    class Settings(val minDistance: Float)
}
