/*
 * Picks how cell info is refreshed: on API 29 and above, with a nonzero updater method in the
 * background config, it builds a CellInfoUpdaterImpl bound to the executor that method selects;
 * otherwise it returns an EmptyCellInfoProvider.
 */
package app.sdk.core.data.telephony

import app.core.DeviceSdk
import app.common.crash.CrashReporter
import app.measurement.model.BackgroundConfig
import app.sdk.core.domain.permission.PermissionSource

class CellInfoUpdaterFactory(
    private val backgroundConfig: BackgroundConfig,
    private val permissionChecker: PermissionSource,
    private val executorFactory: ExecutorFactory,
    private val crashReporter: CrashReporter,
    private val deviceSdk: DeviceSdk,
) {

    fun create(): CellInfoUpdater {
        // Mode 0 keeps the legacy updater; mode 2 selects the direct executor, any other mode the shared one
        return if (deviceSdk.isApi29OrAbove() && backgroundConfig.cellInfoUpdaterMethod != 0) {
            val executor = when (backgroundConfig.cellInfoUpdaterMethod) {
                1 -> executorFactory.executor
                2 -> executorFactory.directExecutor
                else -> executorFactory.executor
            }
            CellInfoUpdaterImpl(permissionChecker, executor, crashReporter)
        } else {
            EmptyCellInfoProvider()
        }
    }
}
