/*
 * One snapshot of a video test's timings, events, resolved host and platform.
 */
package e.c.b.e.video

data class VideoTestData(
    val timeOfResult: Long,
    val initialiseTime: Long,
    val firstFrameTime: Long,
    val events: String,
    val host: String,
    val ip: String,
    val platform: VideoRoutine,
    val testDuration: Long
)
