package e.c.b.d.fiveg

import app.core.DeviceSdk

/**
 * Only stores the collector config and device SDK; declares no methods.
 */
class FiveGDataCollectorFactory(
    private val fiveGExtractorFactory : FiveGCollectorConfig,
    private val deviceSdk : DeviceSdk) {
}
