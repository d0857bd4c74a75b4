/*
 * Describes one video test: what to play, for how long, on which platform.
 */
package e.c.b.e.video

data class VideoResource(val url: String, val testLengthInMillis: Long, val platform: VideoRoutine)
