/*
 * Flattens an UploadResult into SP_UL_-prefixed fields for ReportBuilder's rows. Fields written
 * with put always appear as keys. The last time, the per-transfer file sizes and times, and the
 * events go through putIfNotNull instead.
 */
package report.mapper

import app.jobs.results.UploadResult
import app.result.json.Mapper
import app.sdk.util.putIfNotNull

class UploadResultMapper : Mapper<UploadResult, Map<String, Any?>> {

    override fun map(input: UploadResult) = hashMapOf<String, Any?>().apply {

        // Speed is given both raw and trimmed, each with a buffered variant at the end.
        put("SP_UL_TTS", input.uploadTimeResponse)
        put("SP_UL_SPEED", input.uploadSpeed)
        put("SP_UL_SPEED_TRIMMED", input.trimmedUploadSpeed)
        put("SP_UL_SIZE", input.uploadFileSize)
        putIfNotNull("SP_UL_TIME", input.uploadLastTime)
        putIfNotNull("SP_UL_FILESIZES", input.uploadFileSizes)
        putIfNotNull("SP_UL_TIMES", input.uploadTimes)
        put("SP_UL_IP", input.uploadIp)
        put("SP_UL_HOST", input.uploadHost)
        put("SP_UL_THREADS", input.uploadThreadCount)
        put("SP_UL_CDN", input.uploadCdnName)
        put("SP_UL_UNRELIABLE", input.uploadUnreliability)
        putIfNotNull("SP_UL_EVENTS", input.uploadEvents)
        put("SP_UL_MONITOR_TYPE", input.uploadMonitorType)
        put("SP_UL_SPEED_BUFF", input.uploadSpeedBuffer)
        put("SP_UL_SPEED_TRIMMED_BUFF", input.uploadTrimmedSpeedBuffer)
    }
}
