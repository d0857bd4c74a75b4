/*
 * Flattens one VideoResultItem into VT_-prefixed fields. ReportBuilder passes it either an item
 * taken from a grouped result at one row index or an item given directly. Every field is written
 * with put, so each key is present in the returned map even when its value is null.
 */
package report.mapper

import app.jobs.results.VideoResultRecord
import app.result.json.Mapper

class VideoResultMapper : Mapper<VideoResultRecord.VideoResultItem, Map<String, Any?>> {

    override fun map(input: VideoResultRecord.VideoResultItem) = hashMapOf<String, Any?>().apply {

        put("VT_INITIALISATION_TIME", input.initialisationTime)
        put("VT_TIME_TO_FIRST_FRAME", input.timeToFirstFrame)
        put("VT_BUFFERING_TIME", input.bufferingTime)
        put("VT_BUFFERING_COUNTER", input.bufferingCounter)
        put("VT_SEEKING_TIME", input.seekingTime)
        put("VT_SEEKING_COUNTER", input.seekingCounter)
        put("VT_EVENTS", input.events)
        put("VT_TRAFFIC", input.traffic)
        put("VT_PLATFORM_TESTED", input.platformTested)
        put("VT_INTERFACE_USED", input.interfaceUsed)
        put("VT_RESOURCE_USED", input.resourceUsed)
        put("VT_RESOURCE_DURATION", input.resourceDuration)
        // The network-change and quality-change flags become 1 or 0 rather than true or false.
        put("VT_NETWORK_CHANGED", if (input.networkChanged) 1 else 0)
        put("VT_REQUESTED_QUALITY", input.requestedQuality)
        put("VT_QUALITY_CHANGED", if (input.qualityChanged) 1 else 0)
        put("VT_HOST", input.host)
        put("VT_IP", input.ip)
        put("VT_TEST_DURATION", input.testDuration)
        put("VT_BITRATE", input.bitrate)
        put("VT_MIME", input.mime)
        put("VT_VIDEO_HEIGHT", input.videoHeight)
        put("VT_VIDEO_WIDTH", input.videoWidth)
        put("VT_CODEC", input.codec)
        put("VT_PROFILE", input.profile)
        put("VT_LEVEL", input.level)
        put("VT_INITIAL_BUFFER_TIME", input.initialBufferTime)
        put("VT_STALLING_RATIO", input.stallingRatio)
        put("VT_VIDEO_PLAY_DURATION", input.videoPlayDuration)
        put("VT_VIDEO_RESOLUTION", input.videoResolution)
        put("VT_VIDEO_CODE", input.videoCode)
        put("VT_VIDEO_CODE_PROFILE", input.videoCodeProfile)
        put("VT_BUFFERING_UPDATES", input.bufferingUpdates)
        put("VT_TIMEOUT_REASON", input.timeoutReason)
        put("VT_REQUESTED_VIDEO_LENGTH", input.requestedVideoLength)
    }
}
