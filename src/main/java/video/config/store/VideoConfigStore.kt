package video.config.store

import app.common.crash.CrashReporter

// Holds the dependencies used to map and report video configuration items.
open class VideoConfigStore(
    val videoConfigItemMapper: VideoConfigItemMapper,
    val crashReporter: CrashReporter
)
