package com.raltatia.datacollection.configurations

import android.content.Context

/**
 * The classic SDK's remote-config retry job (API 26 and up). That SDK does not run in this app, so
 * there is no retry to schedule.
 */
object RemoteConfigRetryJobService {
    /**
     * Nothing is scheduled, whatever startAction holds; the call returns at once.
     */
    @JvmStatic
    fun scheduleRetry(context: Context, startAction: Int) {
    }
}
