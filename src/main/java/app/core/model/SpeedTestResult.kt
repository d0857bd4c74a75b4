package app.core.model

import android.telephony.TelephonyManager

/**
 * The plan of one speed test, filled step by step by SpeedTestConfigMapper: servers, endpoints and
 * the value that applies to each mobile network type.
 */
class SpeedTestResult {
    var id: Long = 0L
    var servers: List<Endpoint>? = null
    var connectionType: Int = -1
    var timestamp: Long = 0L
    var ipAddress: String? = null
    var countryCode: String? = null
    var sessionId: String? = null
    var dnsServers: List<Endpoint>? = null
    var downloadSpeed: Long = 0L
    var uploadSpeed: Long = 0L
    var pingResult: Long = 0L
    var jitter: Long = 0L
    /**
     * These fields are named by TelephonyManager network type number: 0 unknown, 1 GPRS, 2 EDGE, 3
     * UMTS, 8 HSDPA, 13 LTE.
     */
    var valueForCellularType0: Long = 0L
    var valueForCellularType1: Long = 0L
    var valueForCellularType2: Long = 0L
    var valueForCellularType3: Long = 0L
    var valueForCellularType8: Long = 0L
    var valueForCellularType13: Long = 0L
    var startTime: Long = 0L
    var endpoints: List<Endpoint>? = null
    var endTime: Long = 0L
    var taskType: String? = null
    var cellId: Long = -1L
    /**
     * Both flags default to false here, while SpeedTestPlan defaults them to true.
     */
    var isEnabled: Boolean = false
    var isBackground: Boolean = false
    var latitude: Double? = null
    var longitude: Double? = null
    /**
     * Stays null until a mode is set.
     */
    var testMode: TestMode? = null

    /**
     * The value for a TelephonyManager network type: LTE (13), the 3G types 3 and 8, the 2G types
     * 1 and 2, and unknown (0) for everything else.
     */
    fun valueForNetworkType(networkType: Int): Long = when (networkType) {
        // Types without a field of their own, such as NR (20) or HSPA+ (15), fall through to
        // valueForCellularType0.
        TelephonyManager.NETWORK_TYPE_LTE -> valueForCellularType13
        TelephonyManager.NETWORK_TYPE_HSDPA -> valueForCellularType8
        TelephonyManager.NETWORK_TYPE_UMTS -> valueForCellularType3
        TelephonyManager.NETWORK_TYPE_EDGE -> valueForCellularType2
        TelephonyManager.NETWORK_TYPE_GPRS -> valueForCellularType1
        else -> valueForCellularType0
    }
}
