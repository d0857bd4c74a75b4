package app.sdk.core.domain.video

/**
 * The video a test plays, as a presenter shows it.
 */
class VideoResourceBuilder {
    /**
     * Both stay null until set, and a presenter may get them still null.
     */
    var url: String? = null
    var platformName: String? = null
}
