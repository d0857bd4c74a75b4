package app.sdk.core.config

import app.sdk.core.common.telephony.nr.NrStateRegexMatcher
import org.json.JSONObject

/**
 * The speed test settings, read from the remote configuration JSON; a missing key keeps its
 * default.
 */
class SdkConfig(@JvmField val remoteConfig: RemoteConfig = RemoteConfig()) {

    /**
     * An empty JSON makes every getter return its default.
     */
    class RemoteConfig(@JvmField val json: JSONObject = JSONObject())

    /**
     * The pattern that finds the NR state in a ServiceState's text.
     */
    val configValue: String
        get() = remoteConfig.json.optString(KEY_NR_STATE_REGEX, NrStateRegexMatcher.DEFAULT_REGEX)

    /**
     * Whether the test runs in this process through the probes (true) or in the speed test
     * service (false).
     */
    fun isApiTestEnabled(): Boolean = remoteConfig.json.optBoolean(KEY_API_TEST, true)

    /**
     * 0 when the key is missing or not a number.
     */
    fun getTelephonyMode(): Int = remoteConfig.json.optInt(KEY_TELEPHONY_MODE, 0)

    fun getTelephonyFlags(): Int = remoteConfig.json.optInt(KEY_TELEPHONY_FLAGS, 0)

    companion object {
        // A blank or invalid pattern under this key turns off NR state reading, because
        // matchNrState then returns null.
        const val KEY_NR_STATE_REGEX = "nr_state_regex"
        // Absent means true, and the test runs through the probes.
        const val KEY_API_TEST = "api_speed_test"
        const val KEY_TELEPHONY_MODE = "telephony_mode"
        const val KEY_TELEPHONY_FLAGS = "telephony_flags"
    }
}
