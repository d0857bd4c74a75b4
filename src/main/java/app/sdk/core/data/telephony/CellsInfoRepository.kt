/*
 * Builds the cell list in two stages: first the cached allCellInfo, then a fresh list from a
 * factory-made updater where device, app target and permission source allow it. A non-empty fresh
 * list replaces the cached one; an empty one leaves the cached list in place.
 */
package app.sdk.core.data.telephony

import android.annotation.SuppressLint
import android.telephony.CellInfo
import app.core.DeviceSdk
import app.core.ParentApplication
import app.common.crash.CrashReporter
import app.sdk.core.domain.permission.PermissionSource

class CellsInfoRepository(
        private val deviceSdk: DeviceSdk,
        private val parentApplication: ParentApplication,
        private val permissionChecker: PermissionSource,
        private val cellInfoUpdaterFactory: CellInfoUpdaterFactory,
        private val crashReporter: CrashReporter,
) {

    @SuppressLint("MissingPermission", "NewApi")
    fun requestCellsInfo(telephony: TelephonyRepository): List<CellInfo> {
        var cellsInfo: List<CellInfo> = emptyList()

        // A null allCellInfo leaves the list empty. A SecurityException is reported and also
        // leaves it empty.
        if (deviceSdk.isApi17OrAbove() && permissionChecker.hasLocationPermission()) {
            try {
                val cells = telephony.telephonyManager?.allCellInfo
                if (cells != null) {
                    cellsInfo = cells
                }
            } catch (exception: SecurityException) {
                crashReporter.reportException(context = "CellsInfoRepository: cached requestCellsInfo()", cause = exception)
            }
        }
        InAppLogger.d("requestCellsInfo() Cells info from cache: $cellsInfo")

        var updatedCells: List<CellInfo> = emptyList()

        // Compared with true, so a null answer counts as not allowed, and a new updater is created
        // on every call. Example: the cache holds three cells and the update returns none, so the
        // three cached cells are returned.
        if (deviceSdk.isApi29OrAbove() && parentApplication.isTargetSdk29OrAbove() && permissionChecker.isCellInfoUpdateAllowed() == true) {

            updatedCells = cellInfoUpdaterFactory.create().fetchCellInfo(telephony.telephonyManager)

            if (updatedCells.isNotEmpty()) {
                cellsInfo = updatedCells
            }
        }

        return cellsInfo
    }
}
