/*
 * Declares a lookup that maps a host name to an IP and host pair.
 */
package app.net.probe

interface HostResolver {
    data class Result(val ip: String, val host: String)

    fun resolve(host: String): Result
}
