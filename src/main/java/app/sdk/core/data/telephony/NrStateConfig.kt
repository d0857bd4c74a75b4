/*
 * Keeps an NR state regex matcher and the config repository as constructor dependencies only.
 */
package app.sdk.core.data.telephony

import app.sdk.core.common.telephony.nr.NrStateRegexMatcher
import app.storage.ConfigRepository

class NrStateConfig(
        private val nrStateRegexMatcher: NrStateRegexMatcher,
        private val configRepository: ConfigRepository
) {

}
