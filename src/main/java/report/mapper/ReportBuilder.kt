/*
 * Turns a list of job results into one JSON string holding an "installation" object that describes
 * the device and app, and a "reports" array of flat rows. map builds the device object first
 * through buildDeviceInfo. That method reads permissions, task configs, telephony, location and
 * build values from the injected RepositoryHolder and hands them to deviceInstallationInfoMapper.
 * addResults then groups the results by task id, splits grouped results into rows by index and
 * passes each item to the mapper chosen by its runtime type. Any exception in either step is
 * rethrown as an IllegalStateException, so a caller gets either a full string or none.
 */
package report.mapper

import android.os.Build
import android.telephony.TelephonyManager
import app.core.RepositoryHolder
import app.jobs.results.AppState
import app.jobs.results.NetworkIps
import app.jobs.results.ReflectionResult
import app.jobs.results.ResultGroup
import app.jobs.results.SpeedDownloadResult
import app.jobs.results.SpeedSummary
import app.core.sdk.data.jobs.result.TelemetrySnapshot
import app.jobs.results.TracerouteResult
import app.jobs.results.UdpResult
import app.jobs.results.UploadResult
import app.jobs.results.LatencySummary
import app.jobs.results.VideoResultRecord
import app.measure.callback.JobResult
import app.measurement.model.ApiSecret
import app.measurement.model.DeviceInstallationInfo
import app.result.json.Mapper
import e.c.b.e.crypto.Base64Encoder
import app.sdk.util.putIfNotNull
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Each injected mapper serves one result type in addResults. The three Mapper interfaces use
 * different method names (map, transform, toMap), so which call is made depends on the type each
 * field is declared with.
 */
class ReportBuilder(
        private val speedResultMapper: app.measurement.mapper.Mapper,
        private val downloadSpeedResultMapper: app.measurement.mapper.Mapper,
        private val uploadSpeedResultMapper: Mapper<UploadResult, Map<String, Any?>>,
        private val latencySpeedResultMapper: app.measurement.mapper.Mapper,
        private val videoSpeedResultMapper: Mapper<VideoResultRecord.VideoResultItem, Map<String, Any?>>,
        private val coreResultItemMapper: app.core.sdk.common.mapper.Mapper<TelemetrySnapshot, Any>,
        private val dailyResultMapper: app.measurement.mapper.Mapper,
        private val udpResultMapper: Mapper<UdpResult, Map<String, Any?>>,
        private val publicIpResultUploadMapper: app.measurement.mapper.Mapper,
        private val deviceInstallationInfoMapper: app.measurement.mapper.Mapper,
        private val deviceInstallationFactory: RepositoryHolder,
        private val reflectionResultUploadMapper: app.measurement.mapper.Mapper,
        private val tracerouteResultUploadMapper: Mapper<TracerouteResult, Map<String, Any?>>
) : Mapper<List<JobResult>, String> {

    /**
     * The installation object is built before the reports array, so a device-info failure stops
     * the run before any result is mapped.
     */
    override fun map(input: List<JobResult>): String {

        val report = JSONObject()

        // A failure in buildDeviceInfo or addResults is thrown on, so no incomplete report is
        // sent as if it were whole.
        try {
            // storing container object
            val installationJson = buildDeviceInfo()

            report.put("installation", installationJson)

            // storing result object
            val reportsJson = JSONArray()
            addResults(reportsJson, input)

            report.put("reports", reportsJson)
        } catch (e: Exception) {
            throw IllegalStateException("The report could not be built", e)
        }

        // The no-argument toString gives compact JSON with no indentation.
        return report.toString()
    }

    private fun addResults(reportsJsonArray: JSONArray, input: List<JobResult>) {
        // Groups the results by taskId, keeping input order within each task. Results that share a
        // task id are later merged into the same rows.
        val inputMap = HashMap<Long, MutableList<JobResult>>()

        for (jobResult in input) {
            var list: MutableList<JobResult>? = inputMap[jobResult.taskId] ?: mutableListOf()
            list?.add(jobResult)
            inputMap[jobResult.taskId] = list ?: mutableListOf()
        }

        // each task id has its list of report rows
        val result = HashMap<Long, MutableList<ResultRow>>()

        for (taskId in inputMap.keys) {
            // find the result with the maximum number of reports
            var maxSize = 0
            // A plain result counts as one row and a ResultGroup counts as its item count. For
            // example, a group of 3 plus a single result under one task give maxSize 3.
            for (jobResult in inputMap[taskId] ?: listOf()) {
                val repSize = if (jobResult is ResultGroup) jobResult.results.size else 1
                maxSize = if (repSize > maxSize) repSize else maxSize
            }

            // Row i merges fields from every result of the task, and a non-group result is
            // repeated in each row. With the example above, the single result's fields appear in
            // all 3 rows.
            for (i in 0 until maxSize) {
                // for a single result row
                val map = HashMap<String, Any?>()
                for (jobResult in inputMap[taskId] ?: listOf()) {
                    // a grouped result contributes its i-th item to this row; a group shorter than
                    // the task's largest one adds nothing to the rows past its end
                    val item = if (jobResult is ResultGroup) jobResult.results.getOrNull(i) ?: continue else jobResult

                    // An item of a type with no branch here adds no fields, but it still sets NAME
                    // below.
                    val reportFields: Map<String, Any?> = when (item) {
                        is TelemetrySnapshot -> coreResultItemMapper.toMap(item) as Map<String, Any?>
                        is SpeedSummary -> speedResultMapper.transform(item) as Map<String, Any?>
                        is AppState -> dailyResultMapper.transform(item) as Map<String, Any?>
                        is UdpResult -> udpResultMapper.map(item)
                        is LatencySummary -> latencySpeedResultMapper.transform(item) as Map<String, Any?>
                        is SpeedDownloadResult -> downloadSpeedResultMapper.transform(item) as Map<String, Any?>
                        is UploadResult -> uploadSpeedResultMapper.map(item)
                        is VideoResultRecord.VideoResultItem -> videoSpeedResultMapper.map(item)
                        is NetworkIps -> publicIpResultUploadMapper.transform(item) as Map<String, Any?>
                        is ReflectionResult -> reflectionResultUploadMapper.transform(item) as Map<String, Any?>
                        is TracerouteResult -> tracerouteResultUploadMapper.map(item)
                        else -> emptyMap()
                    }
                    // When two results of a task write the same key, the later one in the task's
                    // list wins, because putAll overwrites.
                    map.putAll(reportFields)

                    //always add this repo test name
                    map["NAME"] = item.taskName
                }

                if (result[taskId] == null) {
                    result[taskId] = mutableListOf()
                }

                // The fold inserts the keys into a LinkedHashMap in alphabetical order, so the
                // row's map iterates in sorted key order.
                val sortedKeys = map.keys.toList().sorted()

                val finalSortedMap = sortedKeys
                        .fold(LinkedHashMap<String, Any?>()) { sortedMap, key ->
                            sortedMap.putIfNotNull(key, map[key])
                            sortedMap
                        }

                // A LinkedHashMap is a HashMap subclass, so the sorted map fits the HashMap
                // constructor as it is.
                val row = ResultRow(finalSortedMap)

                result[taskId]?.add(row)
            }
        }

        // Task groups come out in the HashMap's key order, which need not match input order.
        // Within a task, rows keep index order 0 until maxSize.
        for (taskId in result.keys) {
            for (row in result[taskId] ?: listOf()) {
                // toMap copies the row's values into a new map before JSONObject wraps them.
                reportsJsonArray.put(JSONObject(row.values.toMap()))
            }
        }
    }

    /**
     * Holds one report row's field values. addResults only uses the constructor that takes a map.
     */
    class ResultRow {
        val values: HashMap<String, Any?>

        constructor() {
            this.values = HashMap()
        }

        constructor(values: HashMap<String, Any?>) {
            this.values = values
        }
    }

    /**
     * Gathers device, app, network and location values into a DeviceInstallationInfo and converts
     * it with deviceInstallationInfoMapper. The final cast expects that mapper to return a
     * JSONObject.
     */
    private fun buildDeviceInfo(): JSONObject {
        val permissionPhoneState = deviceInstallationFactory.permissionChecker.hasReadPhoneStatePermission()
        val permissionFineLocation = deviceInstallationFactory.permissionChecker.hasFineLocationPermission()
        val permissionCoarseLocation = deviceInstallationFactory.permissionChecker.hasCoarseLocationPermission()
        val permissionBackgroundLocation = deviceInstallationFactory.permissionChecker.hasBackgroundLocationPermission()

        // Each flag is true when the config repository holds a task config under that name.
        val core = deviceInstallationFactory.configRepository.hasTaskConfig("core")
        val speedCellular = deviceInstallationFactory.configRepository.hasTaskConfig("speeds")
        val speedWiFi = deviceInstallationFactory.configRepository.hasTaskConfig("speeds_wifi")

        val telephony = deviceInstallationFactory.telephonyInfo

        // The same operator value is read again for networkOperator below, and each copy is passed
        // as its own DeviceInstallationInfo argument.
        val sbNetworkId: String? =
            telephony.getNetworkOperator()

        val gmsVersion: Int = deviceInstallationFactory.googlePlayRepository.versionCode

        val deviceIdHasher = deviceInstallationFactory.deviceIdHasher
        // hex-encoded digest of the device id, or the encoder's output when the digest is unavailable
        val deviceId: String? = telephony.getDeviceId()?.let { id ->
            val bytes = id.toByteArray(Charsets.UTF_8)
            try {
                // Which digest algorithm is used is decided by deviceIdHasher.
                val digest: MessageDigest = deviceIdHasher.getMessageDigest()
                digest.update(bytes)
                val messageDigest = digest.digest()
                val builder = StringBuilder()
                for (b in messageDigest) {
                    // Masking with 0xff keeps negative bytes from being sign-extended. For
                    // example, byte -1 becomes 255, which is written as "ff".
                    builder.append(Integer.toHexString(b.toInt() and 0xff))
                }
                builder.toString()
            } catch (e: NoSuchAlgorithmException) {
                Base64Encoder().encode(bytes)
            }
        }

        // Latitude and longitude are null unless lastLocation has coordinates. The location is
        // fetched anew for each check and each read.
        val latitude =
                if (deviceInstallationFactory.locationRepository.lastLocation.hasCoordinates())
                    deviceInstallationFactory.locationRepository.lastLocation.latitude
                else null

        val longitude =
                if (deviceInstallationFactory.locationRepository.lastLocation.hasCoordinates())
                    deviceInstallationFactory.locationRepository.lastLocation.longitude
                else null

        val phoneModel = Build.MODEL
        val phoneManufacturer = Build.MANUFACTURER
        val sbTelephonyManager: TelephonyManager? = telephony.telephonyManager
        // TelephonyManager.getManufacturerCode exists only from API 29, hence the Q check together
        // with the null check.
        val phoneManufacturerCode: String? = if (deviceInstallationFactory.deviceContext.deviceSdk.isAtLeastQ && sbTelephonyManager != null) sbTelephonyManager.getManufacturerCode() else null

        val sbAppVersion = deviceInstallationFactory.appInfo.appVersion().toString()


        val networkType = telephony.getPhoneTypeName()

        val networkOperator = telephony.getNetworkOperator()
        val networkSim = telephony.getSimOperator()

        val timestamp = System.currentTimeMillis().toString()

        val apiSecret: ApiSecret? = deviceInstallationFactory.secureInfoRepository.getApiSecret()

        // A missing ApiSecret, or one with a null secret, leaves authentication as an empty string
        // rather than null.
        val sbAuthentication = apiSecret?.secret ?: ""

        val sbInstallId = deviceInstallationFactory.installationInfoRepository.getOrCreateDeviceId()

        val deviceContext = deviceInstallationFactory.deviceContext
        // On Q and later, "unknown" is sent without reading the serial. From Oreo,
        // Build.getSerial() is called only when phone-state permission is granted. Older versions
        // read the Build.SERIAL field.
        val serialNumber = when {
            deviceContext.deviceSdk.isAtLeastQ ->
                "unknown"
            deviceContext.deviceSdk.isAtLeastOreo ->
                if (deviceContext.permissionChecker.hasReadPhoneStatePermission() == true) {
                    Build.getSerial()
                } else "unknown"
            else ->
                Build.SERIAL
        }

        // On Q and later, the code comes from TelephonyManager.getTypeAllocationCode. Before that
        // it is the first 8 characters of the device id, so a 15-digit id gives its first 8
        // digits. An id shorter than 8 characters, or null, is used as it is.
        val typeAllocationCode: String? =
                if (deviceInstallationFactory.deviceContext.deviceSdk.isAtLeastQ) {
                    sbTelephonyManager?.getTypeAllocationCode()
                } else {
                    val devId = telephony.getDeviceId()
                    if (devId != null && devId.length >= 8) devId.substring(0, 8) else devId
                }


        val configurationVersion = deviceInstallationFactory.configRepository.getCurrentConfig().configId.toString()

        val sbAppPackage = deviceInstallationFactory.appInfo.context.packageName
        val sbAppBuild = deviceInstallationFactory.appInfo.appVersionCode().toString()

        val networkOperatorName = sbTelephonyManager?.getNetworkOperatorName()
        val simOperatorName = telephony.getSimOperatorName()

        // -1 means the count was not read. That happens before Marshmallow, since getPhoneCount
        // exists from API 23, or when there is no TelephonyManager.
        var simCount = -1
        if (deviceInstallationFactory.deviceContext.deviceSdk.isAtLeastMarshmallow) {
            if (sbTelephonyManager != null) {
                simCount = sbTelephonyManager.getPhoneCount()
            }
        }

        // The arguments are positional, so their order must match the DeviceInstallationInfo
        // constructor.
        val deviceInstallationInfo = DeviceInstallationInfo(
                phoneModel,
                phoneManufacturer,
                phoneManufacturerCode,
                sbAppVersion,
                networkType,
                networkOperator,
                networkSim,
                timestamp,
                sbAuthentication,
                deviceId,
                sbInstallId,
                serialNumber,
                typeAllocationCode,
                configurationVersion,
                sbAppPackage,
                sbAppBuild,
                permissionPhoneState,
                permissionFineLocation,
                permissionCoarseLocation,
                permissionBackgroundLocation,
                core,
                speedCellular,
                speedWiFi,
                sbNetworkId,
                gmsVersion,
                latitude,
                longitude,
                networkOperatorName,
                simOperatorName,
                simCount,
                deviceInstallationFactory.featureFlags
        )

        return deviceInstallationInfoMapper.transform(deviceInstallationInfo) as JSONObject
    }

}
