package report.mapper

import app.jobs.results.SpeedDownloadResult
import app.sdk.util.SdkUtils
import app.measurement.mapper.Mapper

/**
 * The input must be a SpeedDownloadResult. The per-file sizes, times, total time and events are
 * optional keys; the other keys are always written, even when null.
 */
class SpeedDownloadMapper : Mapper {
    override fun transform(input: Any): Any {
        val info = input as SpeedDownloadResult
        val obj = java.util.HashMap<String, Any?>()
        obj.put("SP_DL_TTS", info.tts)
        obj.put("SP_DL_SPEED", info.speed)
        obj.put("SP_DL_SPEED_TRIMMED", info.speedTrimmed)
        obj.put("SP_DL_SIZE", info.size)
        SdkUtils.putIfNotNull(obj, "SP_DL_TIME", info.downloadTime)
        SdkUtils.putIfNotNull(obj, "SP_DL_FILESIZES", info.fileSizes)
        SdkUtils.putIfNotNull(obj, "SP_DL_TIMES", info.downloadTimes)
        obj.put("SP_CDN", info.cdn)
        obj.put("SP_DL_IP", info.ip)
        obj.put("SP_DL_HOST", info.host)
        obj.put("SP_DL_THREADS", info.threadCount)
        obj.put("SP_DL_UNRELIABLE", info.unreliable)
        SdkUtils.putIfNotNull(obj, "SP_DL_EVENTS", info.events)
        return obj
    }
}
