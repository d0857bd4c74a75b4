/*
 * Video test settings: buffer durations, test length, threading flag and the candidate test items.
 */
package app.measurement.model

data class VideoConfig(
    val bufferForPlaybackAfterRebufferMs: Int,
    val bufferForPlaybackMs: Int,
    val maxBufferMs: Int,
    val minBufferMs: Int,
    val testLength: Long,
    val useExoPlayerThreading: Boolean,
    val tests: List<VideoConfigItem>
)
