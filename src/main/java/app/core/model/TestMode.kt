package app.core.model

/**
 * How a speed test was started: by the user or by a background task.
 */
enum class TestMode {
    /**
     * Constant names are what name() and valueOf() use, so renaming one changes those results.
     */
    MANUAL,
    BACKGROUND
}
