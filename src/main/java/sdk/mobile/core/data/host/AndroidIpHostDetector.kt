package sdk.mobile.core.data.host

import app.net.probe.HostResolver
import java.net.InetAddress

/**
 * Resolves a host name through the platform resolver; an unresolvable host gives an empty ip.
 */
class AndroidIpHostDetector : HostResolver {
    override fun resolve(host: String): HostResolver.Result = try {
        HostResolver.Result(InetAddress.getByName(host).hostAddress ?: "", host)
    } catch (e: Exception) {
        HostResolver.Result("", host)
    }
}
