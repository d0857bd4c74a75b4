/*
 * Notified when a network event occurs; the call carries no details.
 */
package app.net.probe

interface NetworkEventListener {
    fun onNetworkEvent()
}
