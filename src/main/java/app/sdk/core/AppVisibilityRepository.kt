package app.sdk.core

/**
 * Whether the host app is on screen, as last reported by its process lifecycle.
 */
class AppVisibilityRepository {
    /**
     * Volatile, so a write on one thread is seen by reads on any other. It stays false until the
     * first report.
     */
    @Volatile
    var isAppVisible: Boolean = false
}
