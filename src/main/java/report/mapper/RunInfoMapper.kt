/*
 * Flattens a ReflectionResult into a HashMap. It uses the same version, cohort and config keys as
 * AppInfoMapper but adds REFLECTION and has no roaming or permission entries. Every value is
 * stored with a plain put, so a null value is kept under its key.
 */
package report.mapper

import app.jobs.results.ReflectionResult
import app.measurement.mapper.Mapper

/**
 * Translate a reflection result into a key/value map.
 */
class RunInfoMapper : Mapper {

    override fun transform(input: Any): Any {
        // A non-ReflectionResult input throws ClassCastException here.
        val info = input as ReflectionResult
        val fields = java.util.HashMap<String, Any?>()
        fields.put("TIME", info.time)
        fields.put("APP_VRS_CODE", info.appVersionCode)
        fields.put("DC_VRS_CODE", info.dcVersionCode)
        fields.put("DB_VRS_CODE", info.dbVersionCode)
        fields.put("ANDROID_VRS", info.androidVersion)
        fields.put("ANDROID_SDK", info.androidSdk)
        fields.put("CLIENT_VRS_CODE", info.clientVersionCode)
        fields.put("COHORT_ID", info.cohortId)
        fields.put("REPORT_CONFIG_REVISION", info.reportConfigRevision)
        fields.put("REPORT_CONFIG_ID", info.reportConfigId)
        fields.put("CONFIG_HASH", info.configHash)
        fields.put("REFLECTION", info.reflection)
        return fields
    }

}
