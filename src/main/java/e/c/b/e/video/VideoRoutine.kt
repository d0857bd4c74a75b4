package e.c.b.e.video

enum class VideoRoutine(val platformName: String) {
    YOUTUBE("YOUTUBE"),
    FACEBOOK("FACEBOOK"),
    NETFLIX("NETFLIX"),
    RALTATIA("RALTATIA"),

    UNKNOWN("UNKNOWN");
    companion object {
        /**
         * Names that don't match exactly, including by case, give UNKNOWN.
         */
        fun fromPlatformName(platformName: String): VideoRoutine = values().find { it.platformName == platformName } ?: UNKNOWN
    }
}
