/*
 * Holds the two kinds of video test record under one sealed type and turns either kind into a
 * single flat JSON string. toJsonString starts from the content returned by payload() and adds the
 * fields of whichever subclass this is. It also adds an is_progress_result flag so that a reader
 * can tell a playback point from a final result.
 */
package app.jobs.results

import app.measure.callback.JobResult
import org.json.JSONObject

/**
 * A video test's outcome: a Progress while the video plays, a VideoResultItem when it ends.
 */
sealed class VideoResultRecord : JobResult() {

    /**
     * The header and every field of the record, with is_progress_result telling the two kinds
     * apart; these are the keys VideoResultJsonMapper reads back.
     */
    fun toJsonString(): String {
        // Each put returns the same JSONObject, so the chains in both branches add to json itself,
        // and the value of the when is never used.
        val json = JSONObject(payload())
        // Each subclass has its own branch, and a new subclass needs one with its keys.
        // KEY_RESOURCE_DURATION is written by both branches under the same name.
        when (this) {
            is Progress -> json
                .put("is_progress_result", true)
                .put("video_current_position", currentPosition)
                .put("KEY_RESOURCE_DURATION", resourceDuration)
            is VideoResultItem -> json
                .put("is_progress_result", false)
                .put("KEY_INITIALISATION_TIME", initialisationTime)
                .put("KEY_TIME_TO_FIRST_FRAME", timeToFirstFrame)
                .put("KEY_BUFFERING_TIME", bufferingTime)
                .put("KEY_BUFFERING_COUNTER", bufferingCounter)
                .put("KEY_SEEKING_TIME", seekingTime)
                .put("KEY_SEEKING_COUNTER", seekingCounter)
                .put("KEY_EVENTS", events)
                .put("KEY_TRAFFIC", traffic)
                .put("KEY_PLATFORM_TESTED", platformTested)
                .put("KEY_INTERFACE_USED", interfaceUsed)
                .put("KEY_RESOURCE_USED", resourceUsed)
                .put("KEY_RESOURCE_DURATION", resourceDuration)
                .put("KEY_NETWORK_CHANGED", networkChanged)
                .put("KEY_REQUESTED_QUALITY", requestedQuality)
                .put("KEY_QUALITY_CHANGED", qualityChanged)
                .put("KEY_HOST", host)
                .put("KEY_IP", ip)
                .put("KEY_TEST_DURATION", testDuration)
                .put("KEY_BITRATE", bitrate)
                .put("KEY_MIME", mime)
                .put("KEY_VIDEO_WIDTH", videoWidth)
                .put("KEY_VIDEO_HEIGHT", videoHeight)
                .put("KEY_CODEC", codec)
                .put("KEY_PROFILE", profile)
                .put("KEY_LEVEL", level)
                .put("KEY_INITIAL_BUFFER_TIME", initialBufferTime)
                .put("KEY_STALLING_RATIO", stallingRatio)
                .put("KEY_VIDEO_PLAY_DURATION", videoPlayDuration)
                .put("KEY_VIDEO_RESOLUTION", videoResolution)
                .put("KEY_VIDEO_CODE", videoCode)
                .put("KEY_VIDEO_CODE_PROFILE", videoCodeProfile)
                .put("KEY_BUFFERING_UPDATES", bufferingUpdates)
                .put("KEY_TIMEOUT_REASON", timeoutReason)
                .put("KEY_REQUESTED_VIDEO_LENGTH", requestedVideoLength)
        }
        // Serialised as one line without indentation.
        return json.toString()
    }

    /**
     * A point during playback: the position reached and the resource's duration, written next to
     * is_progress_result set to true.
     */
    data class Progress(
        override val id: Long,
        override val taskId: Long,
        override val taskName: String,
        override val jobType: String,
        override val dataEndpoint: String,
        override val timeOfResult: Long,
        val currentPosition: Long,
        val resourceDuration: Long
    ) : VideoResultRecord()

    /**
     * toJsonString writes every field under its own KEY_ name. A field added here must also be
     * added there and in VideoResultJsonMapper, or it is lost between writing and reading back.
     */
    data class VideoResultItem(
        override val id: Long,
        override val taskId: Long,
        override val taskName: String,
        override val jobType: String,
        override val dataEndpoint: String,
        override val timeOfResult: Long,
        val initialisationTime: Long,
        val timeToFirstFrame: Long,
        val bufferingTime: Long,
        val bufferingCounter: Long,
        val seekingTime: Long,
        val seekingCounter: Long,
        val events: String,
        val traffic: String,
        val platformTested: String,
        val interfaceUsed: String,
        val resourceUsed: String,
        val resourceDuration: Long,
        val networkChanged: Boolean,
        val requestedQuality: String,
        val qualityChanged: Boolean,
        val host: String,
        val ip: String,
        val testDuration: Long,
        val bitrate: Long,
        val mime: String,
        val videoWidth: Int,
        val videoHeight: Int,
        val codec: String,
        val profile: Int,
        val level: Int,
        val initialBufferTime: Double,
        val stallingRatio: Double,
        val videoPlayDuration: Double,
        val videoResolution: Int,
        val videoCode: Int,
        val videoCodeProfile: Int,
        val bufferingUpdates: String,
        val timeoutReason: Int,
        val requestedVideoLength: Long
    ) : VideoResultRecord()
}
