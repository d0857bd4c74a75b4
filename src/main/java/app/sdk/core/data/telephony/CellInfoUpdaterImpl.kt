/*
 * Requests a fresh cell list through TelephonyManager.requestCellInfoUpdate and blocks the caller
 * until the answer arrives or two seconds pass. The callback runs on the injected executor, stores
 * the list and releases a one-count latch; the caller then returns whatever was stored.
 */
package app.sdk.core.data.telephony

import android.annotation.SuppressLint
import android.telephony.CellInfo
import android.telephony.TelephonyManager
import app.common.crash.CrashReporter
import app.sdk.core.domain.permission.PermissionSource
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

class CellInfoUpdaterImpl(
    private val permissionChecker: PermissionSource,
    private val executor: Executor,
    private val crashReporter: CrashReporter
) : CellInfoUpdater {

    @SuppressLint("MissingPermission")
    override fun fetchCellInfo(telephonyManager: TelephonyManager?): List<CellInfo> {
        if (!permissionChecker.hasLocationPermission()) {
            return emptyList()
        }
        var cells: List<CellInfo> = emptyList()
        try {
            val latch = CountDownLatch(1)
            telephonyManager?.requestCellInfoUpdate(executor,
                    object : TelephonyManager.CellInfoCallback() {
                        override fun onCellInfo(cellsInfo: MutableList<CellInfo>) {
                            InAppLogger.d("onCellInfo: $cellsInfo")

                            cells = cellsInfo
                            latch.countDown()
                        }
                    })
            // On timeout the empty starting list is returned. With a null manager no request is
            // sent, so this waits the full two seconds and also returns empty.
            latch.await(2, TimeUnit.SECONDS)
        } catch (ie: InterruptedException) {
            // Restores the interrupt flag that await cleared, so code further up this thread can
            // still see it.
            Thread.currentThread().interrupt()
            crashReporter.reportException(context = "PostApi29CellInfoUpdater: update requestCellsInfo()", cause = ie)
        } catch (npe: NullPointerException) {
            crashReporter.reportException(context = "PostApi29CellInfoUpdater: update requestCellsInfo()", cause = npe)
        }
        return cells
    }
}
