package app.sdk.core.domain.receiver

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.storage.NetworkStateRepository

/**
 * Passes each of [actions] to a network data source, which checks the state itself.
 */
class NetworkStateReceiver(
    private val listener: NetworkStateRepository.NetworkStateListener,
    private vararg val actions: String
) : FilteredReceiver() {
    override fun intentFilter() = IntentFilter().apply { actions.forEach { addAction(it) } }

    /**
     * Every action leads to the same call. The intent's content is never read.
     */
    override fun onReceive(context: Context, intent: Intent) {
        listener.onNetworkStateChanged()
    }
}
