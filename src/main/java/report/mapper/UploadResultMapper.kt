package report.mapper

import app.jobs.results.UploadResult
import app.result.json.Mapper
import app.sdk.util.putIfNotNull

class UploadResultMapper : Mapper<UploadResult, Map<String, Any?>> {

    override fun map(input: UploadResult) = hashMapOf<String, Any?>().apply {

        put("SP_UL_TTS", input.timeToStart)
        put("SP_UL_SPEED", input.speed)
        put("SP_UL_SPEED_TRIMMED", input.speedTrimmed)
        put("SP_UL_SIZE", input.size)
        // Only TIME, FILESIZES, TIMES and EVENTS go through putIfNotNull. Every other key is
        // always put, even when its value is null.
        putIfNotNull("SP_UL_TIME", input.time)
        putIfNotNull("SP_UL_FILESIZES", input.fileSizes)
        putIfNotNull("SP_UL_TIMES", input.times)
        put("SP_UL_IP", input.ip)
        put("SP_UL_HOST", input.host)
        put("SP_UL_THREADS", input.threads)
        put("SP_UL_CDN", input.cdn)
        put("SP_UL_UNRELIABLE", input.unreliable)
        putIfNotNull("SP_UL_EVENTS", input.events)
        put("SP_UL_MONITOR_TYPE", input.monitorType)
        put("SP_UL_SPEED_BUFF", input.speedBuff)
        put("SP_UL_SPEED_TRIMMED_BUFF", input.speedTrimmedBuff)
    }
}
