package app.sdk.core.domain.receiver

import android.content.BroadcastReceiver
import android.content.IntentFilter

/**
 * A receiver registered at run time with the filter it declares.
 */
abstract class FilteredReceiver : BroadcastReceiver() {
    /**
     * The actions this receiver handles, added to the filter it is registered with.
     */
    abstract fun intentFilter(): IntentFilter
}
