package e.c.b.d.fiveg

import app.sdk.core.common.telephony.nr.NrStateRegexMatcher
import app.storage.ConfigRepository

/**
 * Only holds the config repository and NR state matcher; declares no members.
 */
class FiveGCollectorConfig(
    private val configRepository: ConfigRepository,
    private val nrStateRegexMatcher: NrStateRegexMatcher) {
}
