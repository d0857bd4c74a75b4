package e.c.b.d.fiveg

import app.core.DeviceSdk
import app.sdk.core.data.telephony.SdkListener

/**
 * Builds the 5G field collector over the extractors the config asks for.
 */
class FiveGDataCollectorFactory(
    private val fiveGCollectorConfig : FiveGCollectorConfig,
    private val deviceSdk : DeviceSdk) {

    fun create(phoneState: SdkListener): FiveGFieldDataCollector =
        FiveGFieldDataCollector(fiveGCollectorConfig.extractors(), deviceSdk, phoneState)
}
