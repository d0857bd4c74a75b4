/*
 * Converts a video test item between a JSON object and a VideoConfigItem, in both directions.
 * Reading fills each missing key from the fallback item on its own, and writing puts all four
 * keys.
 */
package video.config.store

import app.measurement.model.TaskItemInfos
import app.measurement.model.VideoConfigItem
import app.result.json.EntityMapper
import org.json.JSONObject

/**
 * A video test item as JSON; a missing key takes the value of the first default item, YOUTUBE_SD.
 */
class VideoConfigItemMapper : EntityMapper<JSONObject, VideoConfigItem> {

    /**
     * Each key is read separately, so an object holding only "quality" keeps that quality and
     * takes probability, resource and routine from the fallback.
     */
    override fun map(value: JSONObject): VideoConfigItem {
        val fallback = TaskItemInfos.YOUTUBE_SD
        return VideoConfigItem(
            value.optInt("probability", fallback.probability),
            value.optString("quality", fallback.quality),
            value.optString("resource", fallback.resource),
            value.optString("routine", fallback.routine)
        )
    }

    /**
     * Writes the same four key names that map reads.
     */
    override fun convertBack(value: VideoConfigItem): JSONObject = JSONObject()
        .put("probability", value.probability)
        .put("quality", value.quality)
        .put("resource", value.resource)
        .put("routine", value.routine)
}
