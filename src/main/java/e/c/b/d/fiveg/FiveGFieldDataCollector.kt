/*
 * Feeds each configured 5G field extractor the service state and signal strength held by the
 * SdkListener, plus the given phone state string, then returns the longest JSON any extractor
 * produced. All extractors are updated before any result is read.
 */
package e.c.b.d.fiveg

import app.core.DeviceSdk
import e.app.sdk.common.util.fiveg.FiveGFieldExtractor
import app.sdk.core.data.telephony.SdkListener

class FiveGFieldDataCollector(
    private val fiveGFieldExtractors : List<FiveGFieldExtractor>,
    private val deviceSdk: DeviceSdk,
    private val phoneStateRepository : SdkListener
) {

    /**
     * phoneState may be null and is passed to every extractor unchanged.
     */
    fun collect(phoneState: String?) : String {
        fiveGFieldExtractors.forEach {
            it.onServiceStateChanged(phoneStateRepository.serviceState, phoneState)
            it.onSignalStrengthsChanged(phoneStateRepository.signalStrength)
        }

        return longestResult(fiveGFieldExtractors)
    }

    // the longest result wins; on equal length the later extractor wins
    private fun longestResult(fiveGFieldExtractors: List<FiveGFieldExtractor>): String {
        // Starting from "" means an empty extractor list returns "". Because of >=, results "ab",
        // "xyz" and "abc" give "abc", the later of the two three-character strings.
        var result = ""
        fiveGFieldExtractors.forEach {
            val resultJson: String = it.getResultJson()
            if (resultJson.length >= result.length) {
                result = resultJson
            }
        }
        return result
    }

    /**
     * Equality covers all three constructor values, and the extractor lists compare element by
     * element in order.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FiveGFieldDataCollector

        if (phoneStateRepository != other.phoneStateRepository) return false
        if (fiveGFieldExtractors != other.fiveGFieldExtractors) return false
        if (deviceSdk != other.deviceSdk) return false

        return true
    }

    override fun hashCode(): Int {
        // Hashes the same three values, multiplying by 31 at each step, so collectors that are
        // equal hash equally.
        var result = phoneStateRepository.hashCode()
        result = 31 * result + fiveGFieldExtractors.hashCode()
        result = 31 * result + deviceSdk.hashCode()
        return result
    }
}
