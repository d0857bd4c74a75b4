/*
 * Converts VideoResultRecord to and from JSONObject. Writing is left entirely to the record's own
 * toJsonString. Reading picks one of two subtypes by the is_progress_result flag and rebuilds it
 * from the shared header plus that subtype's keys. For a round trip to work, the string from
 * toJsonString must carry the flag and every key the chosen branch reads.
 */
package app.result.json

import app.jobs.results.VideoResultRecord
import org.json.JSONObject

internal class VideoResultJsonMapper : JsonMapperBase<VideoResultRecord>() {
    override fun toJson(input: VideoResultRecord): JSONObject {
        // The string is parsed back into a JSONObject, so it must be valid JSON or the constructor
        // throws JSONException. baseToJson is not used here.
        return JSONObject(input.toJsonString())
    }

    override fun fromJson(input: JSONObject): VideoResultRecord {
        val header = readHeader(input)
        // The flag is required: without it getBoolean throws and neither subtype is built.
        val isProgressResult = input.getBoolean("is_progress_result")
        return if (isProgressResult){
            // A progress record needs only the header plus playback position and resource
            // duration. Resource duration is read under the same key the full item uses.
            VideoResultRecord.Progress(
                id = header.id,
                taskId = header.taskId,
                taskName = header.taskName,
                jobType = header.jobType,
                dataEndpoint = header.dataEndpoint,
                timeOfResult = header.timeOfResult,
                currentPosition = input.getLong("video_current_position"),
                resourceDuration = input.getLong("KEY_RESOURCE_DURATION")
            )
        }else {
            // The full item reads every field with a required getter, so one missing key among
            // them makes the whole record fail with JSONException. Initial buffer time, stalling
            // ratio and play duration are read as doubles; the rest are longs, ints, strings or
            // booleans.
            VideoResultRecord.VideoResultItem(
                id = header.id,
                taskId = header.taskId,
                taskName = header.taskName,
                jobType = header.jobType,
                dataEndpoint = header.dataEndpoint,
                timeOfResult = header.timeOfResult,
                initialisationTime = input.getLong("KEY_INITIALISATION_TIME"),
                timeToFirstFrame = input.getLong("KEY_TIME_TO_FIRST_FRAME"),
                bufferingTime = input.getLong("KEY_BUFFERING_TIME"),
                bufferingCounter = input.getLong("KEY_BUFFERING_COUNTER"),
                seekingTime = input.getLong("KEY_SEEKING_TIME"),
                seekingCounter = input.getLong("KEY_SEEKING_COUNTER"),
                events = input.getString("KEY_EVENTS"),
                traffic = input.getString("KEY_TRAFFIC"),
                platformTested = input.getString("KEY_PLATFORM_TESTED"),
                interfaceUsed = input.getString("KEY_INTERFACE_USED"),
                resourceUsed = input.getString("KEY_RESOURCE_USED"),
                resourceDuration = input.getLong("KEY_RESOURCE_DURATION"),
                networkChanged = input.getBoolean("KEY_NETWORK_CHANGED"),
                requestedQuality = input.getString("KEY_REQUESTED_QUALITY"),
                qualityChanged = input.getBoolean("KEY_QUALITY_CHANGED"),
                host = input.getString("KEY_HOST"),
                ip = input.getString("KEY_IP"),
                testDuration = input.getLong("KEY_TEST_DURATION"),
                bitrate = input.getLong("KEY_BITRATE"),
                mime = input.getString("KEY_MIME"),
                videoWidth = input.getInt("KEY_VIDEO_WIDTH"),
                videoHeight = input.getInt("KEY_VIDEO_HEIGHT"),
                codec = input.getString("KEY_CODEC"),
                profile = input.getInt("KEY_PROFILE"),
                level = input.getInt("KEY_LEVEL"),
                initialBufferTime = input.getDouble("KEY_INITIAL_BUFFER_TIME"),
                stallingRatio = input.getDouble("KEY_STALLING_RATIO"),
                videoPlayDuration = input.getDouble("KEY_VIDEO_PLAY_DURATION"),
                videoResolution = input.getInt("KEY_VIDEO_RESOLUTION"),
                videoCode = input.getInt("KEY_VIDEO_CODE"),
                videoCodeProfile = input.getInt("KEY_VIDEO_CODE_PROFILE"),
                bufferingUpdates = input.getString("KEY_BUFFERING_UPDATES"),
                timeoutReason = input.getInt("KEY_TIMEOUT_REASON"),
                requestedVideoLength = input.getLong("KEY_REQUESTED_VIDEO_LENGTH")
            )
        }
    }

}
