package app.sdk.engine.net.kit.server

import app.speedtest.control.ServerProvider

/** A speed test server: its endpoints, or null when none is set. */
interface TestServer {
    /**
     * Null means no server is set: PingTask skips the target, DownloadTask returns and
     * UploadEndpoint throws.
     */
    fun endpoints(): ServerProvider.Endpoints?
}
