package report.mapper

import app.jobs.results.ReflectionResult
import app.measurement.mapper.Mapper

/**
 * Translate a reflection result into a key/value map.
 */
class RunInfoMapper : Mapper {

    /**
     * The input must be a ReflectionResult. It shares the version and config keys with
     * AppInfoMapper and adds REFLECTION; all keys are written even when null.
     */
    override fun transform(input: Any): Any {
        val `in` = input as ReflectionResult
        val obj = java.util.HashMap<String, Any?>()
        obj.put("TIME", `in`.time)
        obj.put("APP_VRS_CODE", `in`.appVersionCode)
        obj.put("DC_VRS_CODE", `in`.dcVersionCode)
        obj.put("DB_VRS_CODE", `in`.dbVersionCode)
        obj.put("ANDROID_VRS", `in`.androidVersion)
        obj.put("ANDROID_SDK", `in`.androidSdk)
        obj.put("CLIENT_VRS_CODE", `in`.clientVersionCode)
        obj.put("COHORT_ID", `in`.cohortId)
        obj.put("REPORT_CONFIG_REVISION", `in`.reportConfigRevision)
        obj.put("REPORT_CONFIG_ID", `in`.reportConfigId)
        obj.put("CONFIG_HASH", `in`.configHash)
        obj.put("REFLECTION", `in`.reflection)
        return obj
    }

}
