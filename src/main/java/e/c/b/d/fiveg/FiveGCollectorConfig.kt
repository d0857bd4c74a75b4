package e.c.b.d.fiveg

import app.sdk.core.common.telephony.nr.NrStateRegexMatcher
import app.storage.ConfigRepository
import e.app.sdk.common.util.fiveg.FiveGFieldExtractor

/**
 * Says which 5G field extractors the config asks for.
 */
class FiveGCollectorConfig(
    private val configRepository: ConfigRepository,
    private val nrStateRegexMatcher: NrStateRegexMatcher) {

    /**
     * The NR state extractor, with the config's pattern, when 5G field collection is on; none
     * otherwise.
     */
    fun extractors(): List<FiveGFieldExtractor> {
        val backgroundConfig = configRepository.getMeasurementConfig().backgroundConfig
        return if (backgroundConfig.is5gFieldsCollectionEnabled) {
            listOf(NrStateFieldExtractor(nrStateRegexMatcher, backgroundConfig.regexNrState))
        } else {
            emptyList()
        }
    }
}
