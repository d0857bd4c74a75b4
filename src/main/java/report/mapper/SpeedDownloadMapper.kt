/*
 * Flattens a SpeedDownloadResult into a HashMap under SP_DL_ keys plus SP_CDN. Most values are
 * stored with a plain put. The download time, file sizes, download times and events go through
 * SdkUtils.putIfNotNull instead.
 */
package report.mapper

import app.jobs.results.SpeedDownloadResult
import app.sdk.util.SdkUtils
import app.measurement.mapper.Mapper

class SpeedDownloadMapper : Mapper {
    override fun transform(input: Any): Any {
        // Any other input type fails this cast with ClassCastException.
        val info = input as SpeedDownloadResult
        val fields = java.util.HashMap<String, Any?>()
        fields.put("SP_DL_TTS", info.tts)
        fields.put("SP_DL_SPEED", info.speed)
        fields.put("SP_DL_SPEED_TRIMMED", info.speedTrimmed)
        fields.put("SP_DL_SIZE", info.size)
        // These four entries use putIfNotNull, unlike the plain puts, which keep their key even
        // when the value is null.
        SdkUtils.putIfNotNull(fields, "SP_DL_TIME", info.downloadTime)
        SdkUtils.putIfNotNull(fields, "SP_DL_FILESIZES", info.fileSizes)
        SdkUtils.putIfNotNull(fields, "SP_DL_TIMES", info.downloadTimes)
        fields.put("SP_CDN", info.cdn)
        fields.put("SP_DL_IP", info.ip)
        fields.put("SP_DL_HOST", info.host)
        fields.put("SP_DL_THREADS", info.threadCount)
        fields.put("SP_DL_UNRELIABLE", info.unreliable)
        SdkUtils.putIfNotNull(fields, "SP_DL_EVENTS", info.events)
        return fields
    }
}
