/*
 * Builds a TelephonyRepository for tests from a ServiceLocator. Permission, config, executor,
 * cell-info and generation-check parts are created here and handed to
 * SubscriptionTelephonyFactory, whose create() gives the result.
 */
package app.sdk.core.data.telephony

import app.core.DeviceApi
import app.core.DeviceSdk
import app.core.ParentApplication
import app.core.ServiceLocator
import app.db.sqlite.ThrowingCrashReporter
import app.sdk.core.common.executor.DirectExecutor
import app.sdk.core.common.telephony.nr.NrStateRegexMatcher
import app.sdk.core.data.permission.ContextPermissionSource

/**
 * The default subscription's telephony repository, built from the locator's parts over the
 * Robolectric application's shadowed TelephonyManager.
 */
fun telephonyRepository(locator: ServiceLocator): TelephonyRepository {
    val context = locator.applicationContext()
    // This one DeviceSdk instance goes to every part built here that takes one.
    val deviceSdk = DeviceSdk()
    val application = ParentApplication(context)
    val permissions = ContextPermissionSource(context, deviceSdk)
    val config = locator.configRepository()
    // The same SdkListener is given both to the factory and to NetworkGenerationChecker.
    val listener = SdkListener()
    val executors = ExecutorFactory(DirectExecutor(), DirectExecutor())
    // The cell info updaters take the background settings from the locator's current measurement
    // config, and they share the permission source and deviceSdk with the parts below.
    val updaters = CellInfoUpdaterFactory(
        config.getMeasurementConfig().backgroundConfig, permissions, executors, ThrowingCrashReporter, deviceSdk
    )
    return SubscriptionTelephonyFactory(
        context, deviceSdk, application, permissions, SubscriptionSlots(deviceSdk), listener,
        locator.networkStateRepository(),
        NetworkGenerationChecker(listener, NrStateRegexMatcher(DeviceApi()), config),
        CellsInfoRepository(deviceSdk, application, permissions, updaters, ThrowingCrashReporter)
    ).create()
}
