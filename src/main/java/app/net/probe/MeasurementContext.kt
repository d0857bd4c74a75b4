/*
 * Holds the consent, config, location, device, installation, parent app and telephony sources,
 * plus the SDK version string, all given through the constructor for measurement code to read. Its
 * only logic is the telephony repository, which the factory builds on the first read and later
 * reads reuse.
 */
package app.net.probe

import app.core.DeviceContext
import app.core.DeviceSdk
import app.core.ParentApplication
import app.sdk.core.DeviceIdGenerator
import app.sdk.core.data.telephony.TelephonyFactory
import app.sdk.core.data.telephony.TelephonyRepository
import app.storage.ConfigRepository
import app.storage.GdprConsentRepository
import app.storage.LocationRepository
import app.storage.SdkConfig

class MeasurementContext(val privacyRepository: GdprConsentRepository,
                                  val secureInfoRepository: SdkConfig,
                                  val configRepository: ConfigRepository,
                                  val deviceSdk: DeviceSdk,
                                  val deviceHardware: DeviceContext,
                                  val installationInfoRepository: DeviceIdGenerator,
                                  val parentApplication: ParentApplication,
                                  val telephonyFactory: TelephonyFactory,
                                  val locationRepository: LocationRepository,
                                  val sdkVersionCode: String) {
    /**
     * Stays unset until telephony is first read, so building the context never calls the factory.
     */
    private lateinit var _telephony: TelephonyRepository
    val telephony: TelephonyRepository
        get() {
            // Created on first access
            if (!::_telephony.isInitialized) {
                _telephony = telephonyFactory.create()
            }
            return _telephony
        }
}
