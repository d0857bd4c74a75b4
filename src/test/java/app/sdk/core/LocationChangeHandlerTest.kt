/*
 * Checks that LocationChangeHandler, fed by a LocationManagerRepository and judged by a
 * LocationValidator, triggers its listener for the first fix. After that it triggers only for
 * fixes that are both fresh and far enough away. Fixes are pushed straight into the repository's
 * onLocationChanged, and triggers are counted.
 */
package app.sdk.core

import android.content.Context
import android.location.Location
import android.location.LocationManager
import app.measurement.model.LocationConfig
import app.sdk.core.domain.location.LocationValidator
import app.storage.DateTimeRepository
import app.trigger.BaseObserver
import e.c.b.e.trigger.TriggerMonitor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocationChangeHandlerTest {

    /**
     * Builds a GPS fix at the given coordinates, stamped with the current wall-clock time, so it
     * counts as fresh unless its time is moved back.
     */
    private fun fix(latitude: Double, longitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        time = System.currentTimeMillis()
    }

    @Test
    fun firstFixAndFreshFarFixesTriggerWhileNearOnesDoNot() {
        val context = RuntimeEnvironment.getApplication()
        val locations = LocationManagerRepository(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager, DateTimeRepository())
        // Fresh for a minute, and a new fix must be 100 m away; ages are read on the UTC clock.
        val validator = LocationValidator(LocationConfig(60_000, 100, 0, 0, 0, 0, 1, 0, 1), DateTimeRepository())
        val handler = LocationChangeHandler(locations, validator)
        var triggered = 0
        handler.setListener(object : TriggerMonitor.SourceListener {
            override fun onTriggered(source: BaseObserver) {
                triggered++
            }
        })

        // Trace: the first fix triggers. The second is 0.0001 degrees of latitude, about 11 m,
        // away, so it does not. The third is 0.02 degrees, about 2.2 km, away, so it triggers. The
        // fourth is far but 120 s old against a 60 s limit, so it does not.
        locations.onLocationChanged(fix(51.5000, -0.1200))
        locations.onLocationChanged(fix(51.5001, -0.1200))
        locations.onLocationChanged(fix(51.5200, -0.1200))
        locations.onLocationChanged(fix(51.6000, -0.1200).apply { time -= 120_000 })

        assertEquals(2, triggered)
    }
}
