package com.raltatia.datacollection.configurations

import android.content.Context

/**
 * The classic SDK's remote-config retry below API 26. That SDK does not run in this app, so there is
 * no retry to start.
 */
object RemoteConfigRetryBackgroundService {
    /**
     * startAction is ignored, and the call returns without doing anything.
     */
    @JvmStatic
    fun startRetry(context: Context, startAction: Int) {
    }
}
