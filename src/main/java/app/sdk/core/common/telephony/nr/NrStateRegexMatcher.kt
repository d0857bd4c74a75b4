package app.sdk.core.common.telephony.nr

import android.telephony.ServiceState
import app.core.DeviceApi

/**
 * Reads the NR (5G) state out of a ServiceState's text with a configured pattern whose first group
 * holds the state, as a number or as a name: NONE 0, RESTRICTED 1, NOT_RESTRICTED 2, CONNECTED 3.
 */
class NrStateRegexMatcher(private val deviceApi: DeviceApi) {

    /**
     * The NR state code, or null when the device does not report one, the pattern is blank or
     * invalid, or it finds nothing.
     */
    fun matchNrState(serviceState: ServiceState?, regex: String): Int? {
        // Without a device report there is nothing to read, so the pattern is never tried.
        if (serviceState == null || regex.isBlank() || !deviceApi.reportsNrState()) {
            return null
        }
        // An invalid pattern from the configuration yields null instead of throwing.
        val match = try {
            Regex(regex).find(serviceState.toString())
        } catch (e: IllegalArgumentException) {
            null
        } ?: return null
        // With no first group, the whole match is taken.
        val state = (match.groups[1]?.value ?: match.value).trim()
        // For example, "nrState = 2" gives 2, "nrState=connected" gives 3, and an unknown name
        // gives null.
        return state.toIntOrNull() ?: NR_STATE_NAMES[state.uppercase()]
    }

    companion object {
        const val DEFAULT_REGEX = "nrState\\s*=\\s*(\\w+)"

        val NR_STATE_NAMES = mapOf("NONE" to 0, "RESTRICTED" to 1, "NOT_RESTRICTED" to 2, "CONNECTED" to 3)
    }
}
