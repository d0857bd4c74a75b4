package app.speedtest.model

import app.speedtest.model.performance.PerformanceMetrics
import app.speedtest.model.performance.AppPerformance

/**
 * The apps the result list rates, each with what it needs: ping (ms), download and upload (kbps).
 */
class RatedAppRepository(private val apps: List<RatedApp?> = DEFAULT_APPS) {

    fun getApps(): List<RatedApp?> = apps

    companion object {
        /**
         * The name is given both to the app and to its requirements.
         */
        private fun app(name: String, ping: Long, download: Long, upload: Long) =
            RatedApp(name, AppPerformance(name, PerformanceMetrics(ping, download, upload)))

        /**
         * The list type allows null entries, so readers of getApps() must skip nulls.
         */
        val DEFAULT_APPS: List<RatedApp?> = listOf(
            app("Web browsing", 150, 2_000, 500),
            app("Music streaming", 200, 1_000, 200),
            app("Video calls", 80, 3_000, 3_000),
            app("HD video", 200, 8_000, 500),
            app("Online gaming", 50, 3_000, 1_000)
        )
    }
}
