/*
 * Maps video platforms to their names; fromName returns UNKNOWN when no name matches exactly.
 */
package e.c.b.e.video

enum class VideoRoutine(val platformName: String) {
    DEFAULT("YOUTUBE"),
    DIRECT("HOSTED"),
    FACEBOOK("FACEBOOK"),
    NETFLIX("NETFLIX"),
    RALTATIA("RALTATIA"),

    UNKNOWN("UNKNOWN");
    companion object {
        fun fromName(platformName: String): VideoRoutine = values().find { it.platformName == platformName } ?: UNKNOWN
    }
}
