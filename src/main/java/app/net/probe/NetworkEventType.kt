/*
 * Kinds of network change: overall state, cellular connection, Wi-Fi connection.
 */
package app.net.probe

enum class NetworkEventType {
    NETWORK_STATE_UPDATED,
    CELLULAR_CONNECTED_STATE_UPDATED,
    WIFI_CONNECTED_STATE_UPDATED
}
