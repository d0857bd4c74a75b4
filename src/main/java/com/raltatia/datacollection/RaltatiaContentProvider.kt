package com.raltatia.datacollection

import android.content.Context
import android.net.Uri

/**
 * The classic data-collection SDK's settings provider. This app does not register it, so a query
 * on its URI finds no provider and the settings read as empty.
 */
class RaltatiaContentProvider {
    companion object {
        /**
         * The authority is this app's package name plus ".raltatia.datacollection", so it differs
         * for each app.
         */
        @JvmStatic
        fun contentUri(context: Context): Uri = Uri.parse("content://" + context.packageName + ".raltatia.datacollection")
    }
}
