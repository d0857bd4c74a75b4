/*
 * Groups the repositories and device objects that one component needs. Most constructor values are
 * exposed as they are, while three are exposed under different names or turned into another
 * object.
 */
package app.core

import e.c.b.e.crypto.DigestProvider
import app.sdk.core.domain.permission.PermissionSource
import app.sdk.core.DeviceIdGenerator
import app.sdk.core.GooglePlayRepository
import app.sdk.core.data.telephony.TelephonyFactory
import app.sdk.core.data.telephony.TelephonyRepository
import app.storage.ConfigRepository
import app.storage.DateTimeRepository
import app.storage.LocationRepository
import app.storage.SdkConfig

class RepositoryHolder(
    deviceHardware: DeviceContext,
    telephonyFactory: TelephonyFactory,
    parentApplication: ParentApplication,
    val dateTimeRepository: DateTimeRepository,
    val installationInfoRepository: DeviceIdGenerator,
    val configRepository: ConfigRepository,
    val secureInfoRepository: SdkConfig,
    val permissionChecker: PermissionSource,
    val googlePlayRepository: GooglePlayRepository,
    val locationRepository: LocationRepository,
    val deviceIdHasher: DigestProvider,
    val featureFlags: Int,
) {
    /**
     * Exposes the constructor's deviceHardware under this name.
     */
    val deviceContext: DeviceContext = deviceHardware
    val appInfo: ParentApplication = parentApplication
    /**
     * create() runs once per holder, at construction; the factory itself is not kept.
     */
    val telephonyInfo: TelephonyRepository = telephonyFactory.create()
}
