/*
 * Each create() builds a new VideoResourceGetter that shares the same NetworkClientFactory and
 * NetworkResource.
 */
package sdk.mobile.core.platform.device.video

import sdk.mobile.core.platform.device.util.NetworkClientFactory
import sdk.mobile.core.platform.ip.NetworkResource

/**
 * Makes one VideoResourceGetter per video test.
 */
class VideoResourceGetterFactory(
    private val networkResourceGetter: NetworkClientFactory,
    private val networkResource: NetworkResource
) {
    fun create(): VideoResourceGetter = VideoResourceGetter(networkResourceGetter, networkResource)
}
