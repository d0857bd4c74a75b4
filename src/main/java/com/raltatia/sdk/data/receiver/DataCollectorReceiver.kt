package com.raltatia.sdk.data.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Marks this app as a data collector: apps running the SDK find each other by the
 * "com.raltatia.IS_DATA_COLLECTOR" receivers they declare. It has nothing to do when called.
 */
class DataCollectorReceiver : BroadcastReceiver() {
    /**
     * The body is empty, but removing the class would also remove the receiver other apps look
     * for.
     */
    override fun onReceive(context: Context, intent: Intent) = Unit
}
