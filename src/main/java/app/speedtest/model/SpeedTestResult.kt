package app.speedtest.model

import app.speedtest.control.result.ResultDetails

/**
 * One speed test result, stored as a row of the speed_test table. Latency is in ms and speeds in
 * kbps. The phase durations only drive the progress bar and are not stored; rowId holds the
 * row id the result was saved under.
 */
class SpeedTestResult() {
    /**
     * id and the fields below that the ResultDetails constructor does not set keep these defaults.
     */
    var id: Long = 0
    var name: String? = null
    var time: Long = System.currentTimeMillis()
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var connectionTypeInt: Int = -1
    var networkName: String? = null
    var networkNameSim: String? = null
    var latency: Long = 0
    var downloadSpeed: Long = 0
    var uploadSpeed: Long = 0
    var publicIp: String? = null
    var internalIp: String? = null
    var wifiSsid: String? = null
    var appPerformance: String? = null
    var networkType: Int = -1

    var downloadDuration: Long = 0
    var uploadDuration: Long = 0
    /**
     * -1 until the result has been saved.
     */
    var rowId: Long = -1

    /**
     * Only the measured fields are copied. A value not yet measured arrives as -1, not as the 0
     * default.
     */
    constructor(details: ResultDetails) : this() {
        time = details.time
        latency = details.latency
        downloadSpeed = details.downloadSpeed
        uploadSpeed = details.uploadSpeed
        downloadDuration = details.downloadDuration
        uploadDuration = details.uploadDuration
        connectionTypeInt = details.connectionTypeInt
        networkType = details.networkType
        networkName = details.networkName
        wifiSsid = details.wifiSsid
    }

    override fun toString() =
        "SpeedTestResult(id=$id, latency=$latency, download=$downloadSpeed, upload=$uploadSpeed, time=$time)"
}
