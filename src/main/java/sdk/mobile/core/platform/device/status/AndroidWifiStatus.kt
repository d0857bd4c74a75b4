/*
 * Builds WifiNetworkInfo from the current connection info, adding the entry of the last scan whose
 * BSSID matches. Location permission decides whether the name, BSSID and scan lookup are filled.
 * The Android release decides which scan fields are filled, and ipv4 turns the int addresses into
 * dotted text.
 */
package sdk.mobile.core.platform.device.status

import android.annotation.SuppressLint
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.SystemClock
import app.core.DeviceSdk
import app.core.sdk.data.jobs.result.WifiNetworkInfo
import app.sdk.core.domain.permission.PermissionSource

/**
 * Reads the Wi-Fi connection. The network's name and BSSID, and what the last scan says of its
 * access point, are read only with location permission, which Android asks for both.
 */
class AndroidWifiStatus(
    private val wifiManager: WifiManager,
    private val permissionSource: PermissionSource,
    private val deviceSdk: DeviceSdk
) {

    /**
     * Only wifiOn is known while Wi-Fi is off or not connected.
     */
    @SuppressLint("MissingPermission", "HardwareIds", "NewApi")
    @Suppress("DEPRECATION")
    fun read(): WifiNetworkInfo {
        val enabled = wifiManager.isWifiEnabled
        val info = wifiManager.connectionInfo
        // A networkId of -1 means the device is not associated with any network.
        if (!enabled || info == null || info.networkId == -1) {
            return WifiNetworkInfo(wifiOn = enabled)
        }
        val located = permissionSource.hasLocationPermission()
        // Without permission no scan is looked up, so every scan-derived field stays null.
        val scan = if (located) scanResultOf(info.bssid) else null
        // The center frequencies, channel width, 802.11mc, Passpoint and venue fields of
        // ScanResult exist from API 23, so they are read only there and only when a scan entry
        // matched.
        val newScanFields = deviceSdk.isAtLeastMarshmallow && scan != null
        // The SSID comes wrapped in quotes, which are stripped, so "\"Home\"" becomes Home. ipv4
        // turns 0x0100A8C0 into 192.168.0.1. ScanResult.timestamp is in microseconds since boot,
        // so dividing it by 1000 and subtracting it from elapsedRealtime gives the scan's age in
        // ms.
        return WifiNetworkInfo(
            bssid = if (located) info.bssid else null,
            freq = info.frequency,
            ssid = if (located) info.ssid?.removeSurrounding("\"") else null,
            hiddenSsid = info.hiddenSSID,
            linkSpeed = info.linkSpeed,
            rssi = info.rssi,
            macAddress = info.macAddress,
            ip = ipv4(info.ipAddress),
            supplicantState = info.supplicantState?.name,
            capabilities = scan?.capabilities,
            centerFq0 = if (newScanFields) scan?.centerFreq0 else null,
            centerFq1 = if (newScanFields) scan?.centerFreq1 else null,
            channelWidth = if (newScanFields) scan?.channelWidth else null,
            fq = scan?.frequency,
            is80211mc = if (newScanFields) scan?.is80211mcResponder else null,
            passpoint = if (newScanFields) scan?.isPasspointNetwork else null,
            level = WifiManager.calculateSignalLevel(info.rssi, SIGNAL_LEVELS),
            operatorName = if (newScanFields) scan?.operatorFriendlyName?.toString() else null,
            venueName = if (newScanFields) scan?.venueName?.toString() else null,
            scanAge = scan?.let { SystemClock.elapsedRealtime() - it.timestamp / 1000 },
            wifiOn = true
        )
    }

    @SuppressLint("MissingPermission")
    private fun scanResultOf(bssid: String?): ScanResult? = try {
        wifiManager.scanResults?.firstOrNull { it.BSSID == bssid }
    } catch (e: SecurityException) {
        null
    }

    private companion object {
        /**
         * RSSI is mapped to one of 5 levels, 0 to 4.
         */
        const val SIGNAL_LEVELS = 5
    }
}

/**
 * Wi-Fi keeps IPv4 addresses as ints in network byte order, lowest byte first; 0 means none.
 */
internal fun ipv4(address: Int): String? =
    if (address == 0) null else (0..3).joinToString(".") { ((address shr (it * 8)) and 0xff).toString() }
