/*
 * Flattens one TelemetrySnapshot into a single flat HashMap keyed by upper-case column names, and
 * returns it as Any to fit the Mapper interface. toMap walks the snapshot's nested sections one
 * after another. It reads every field through safe calls, so a missing section gives null values
 * instead of an exception, and it turns Boolean flags into 1 or 0. Five helper methods each fill
 * the same map in place for one section and are called from toMap. They return nothing, so the map
 * passed in is the only state shared between them.
 */
package report.mapper

import app.sdk.util.putIfNotNull
import app.core.sdk.common.mapper.Mapper
import app.core.sdk.data.jobs.result.AppStandbyInfo
import app.core.sdk.data.jobs.result.BatteryInfo
import app.core.sdk.data.jobs.result.CdmaCellInfo
import app.core.sdk.data.jobs.result.DataTrafficInfo
import app.core.sdk.data.jobs.result.DhcpInfo
import app.core.sdk.data.jobs.result.DisplayInfo
import app.core.sdk.data.jobs.result.EsimInfo
import app.core.sdk.data.jobs.result.GsmCellInfo
import app.core.sdk.data.jobs.result.LteCellInfo
import app.core.sdk.data.jobs.result.LteSignalInfo
import app.core.sdk.data.jobs.result.MobileDataInfo
import app.core.sdk.data.jobs.result.NetworkCapabilitiesInfo
import app.core.sdk.data.jobs.result.PublicIpInfo
import app.core.sdk.data.jobs.result.ScreenInfo
import app.core.sdk.data.jobs.result.SignalStrengthInfo
import app.core.sdk.data.jobs.result.SimCarrierInfo
import app.core.sdk.data.jobs.result.TelemetrySnapshot
import app.core.sdk.data.jobs.result.TelephonyInfo
import app.core.sdk.data.jobs.result.WcdmaCellInfo
import app.core.sdk.data.jobs.result.WifiNetworkInfo

/**
 * Has no fields, so one instance can map any number of snapshots, and a call never sees state left
 * by an earlier call.
 */
class TelemetryMapper : Mapper<TelemetrySnapshot, Any> {
    /**
     * Each call allocates its own map and fills it section by section, ending with the
     * data-traffic section just before returning. Callers get Any and must cast it to reach the
     * entries.
     */
    override fun toMap(telemetry: TelemetrySnapshot): Any {
        // Values are typed Any?, so a plain assignment below keeps its key even when the property
        // is null. HashMap keeps no insertion order, so the order of writes only matters when a
        // key is written twice, and then the last write wins.
        val map: HashMap<String, Any?> = hashMapOf()
        // Keys set with plain assignment, such as these identity and versioning keys, are put into
        // the map on every call, whatever their value.
        map["_id"] = telemetry.id
        map["TIME"] = telemetry.time
        map["NAME"] = telemetry.name
        map["ANDROID_SDK"] = telemetry.androidSdk
        // ANDROID_VRS goes through putIfNotNull instead of the plain assignment its neighbours
        // use.
        map.putIfNotNull("ANDROID_VRS", telemetry.androidVrs)
        map["APP_VRS_CODE"] = telemetry.appVrsCode
        map["CLIENT_VRS_CODE"] = telemetry.appVrsCode
        map["APP_VRS_CODE"] = telemetry.appVrsCode
        map["DC_VRS_CODE"] = telemetry.dcVrsCode
        map["DB_VRS_CODE"] = telemetry.dbVrsCode
        map["REPORT_CONFIG_REVISION"] = telemetry.reportConfigRevision
        map["REPORT_CONFIG_ID"] = telemetry.reportConfigId
        map["CONFIG_HASH"] = telemetry.configHash
        map["COHORT_ID"] = telemetry.cohortId
        map["NETWORK_CONNECTION_TYPE"] = telemetry.networkConnectionType
        // The cells info value is stored as a single entry exactly as received; it is not broken
        // out into separate keys.
        map.putIfNotNull("CELLS_INFO", telemetry.cellsInfo)

        val mobileData: MobileDataInfo? = telemetry.mobileData
        // Boolean flags here and throughout are coded as Int: true gives 1 and false gives 0. A
        // null flag or a null section gives null before putIfNotNull sees it. For example,
        // dataEnabled = false stores 0 under DATA_ENABLED.
        map.putIfNotNull("DATA_ENABLED", mobileData?.dataEnabled?.let { if (it) 1 else 0 })
        map.putIfNotNull("PREFERRED_NETWORK_MODE", mobileData?.preferredNetworkMode)

        val serviceState = telemetry.serviceState
        // isManual is tested directly in the if, so it is a non-null Boolean, and the value is
        // null only when serviceState itself is null. SS_ROAMING works the same way.
        map.putIfNotNull("SS_IS_MANUAL", serviceState?.let { if (it.isManual) 1 else 0 })
        map.putIfNotNull("SS_OPERATOR_ALPHA_LNG", serviceState?.operatorAlphaLng)
        map.putIfNotNull("SS_OPERATOR_NUM", serviceState?.operatorNum)
        map.putIfNotNull("SS_ROAMING", serviceState?.let { if (it.roaming) 1 else 0 })
        map.putIfNotNull("SS_STATE", serviceState?.state)
        map.putIfNotNull("SS_IS_USING_CARRIER_AGGREGATION", serviceState?.isUsingCarrierAggregation?.let { if (it) 1 else 0 })
        map.putIfNotNull("SS_STRING_VALUE", serviceState?.stringValue)
        // Cell bandwidths and, below, network registration info are stored as the objects
        // received, with no per-element keys.
        map.putIfNotNull("SS_CELL_BANDWIDTHS", serviceState?.cellBandwidths)
        map.putIfNotNull("SS_UPDATE_TIME", serviceState?.updateTime)
        // This key has no SS_ prefix even though it comes from serviceState. Key names are the
        // output columns, so renaming one changes what readers of the map find.
        map.putIfNotNull("NETWORK_REGISTRATION_INFO", serviceState?.networkRegistrationInfo)

        val permissionInfo = telemetry.permissionInfo
        // Permission values are passed through as they are, without the 1/0 conversion applied to
        // the Boolean flags elsewhere.
        map.putIfNotNull("PM_READ_PHONE_STATE", permissionInfo?.readPhoneState)
        map.putIfNotNull("PM_ACCESS_FINE_LOCATION", permissionInfo?.accessFineLocation)
        map.putIfNotNull("PM_ACCESS_COARSE_LOCATION", permissionInfo?.accessCoarseLocation)
        map.putIfNotNull("PM_ACCESS_BACKGROUND_LOCATION", permissionInfo?.accessBackgroundLocation)

        // Location fields are only written when both coordinates are known
        telemetry.location?.let {
            // For example, latitude 48.2 with longitude null skips all nine location keys,
            // including altitude and accuracy even when those are set.
            if (it.latitude != null && it.longitude != null) {
                map.putIfNotNull("ALTITUDE", it.altitude)
                map.putIfNotNull("LATITUDE", it.latitude)
                map.putIfNotNull("LONGITUDE", it.longitude)
                map.putIfNotNull("LOC_ACCURACY", it.accuracy)
                map.putIfNotNull("LOC_AGE", it.age)
                // The inner lambda parameter is named enabled because the location object is
                // already it inside this block.
                map.putIfNotNull("LOC_MOCKING_ENABLED", it.mockingEnabled?.let { enabled -> if (enabled) 1 else 0 })
                map.putIfNotNull("LOC_SPEED", it.speed)
                map.putIfNotNull("LOC_TIME", it.time)
                map.putIfNotNull("LOC_PROVIDER", it.provider)
            }
        }

        // LOC_ENABLED comes from locationState, which is separate from location, so it does not
        // depend on the coordinate check above.
        telemetry.locationState?.let {
            map.putIfNotNull("LOC_ENABLED", it.enabled?.let { enabled -> if (enabled) 1 else 0 })
        }

        val subscriptionInfo = telemetry.subscriptionInfo
        map.putIfNotNull("SB_ACTIVE_COUNT", subscriptionInfo?.activeCount)
        map.putIfNotNull("SB_CARRIER_NAME", subscriptionInfo?.carrierName)
        // SB_DATA_ROAMING is passed through raw, while the SB_IS_* flags below are converted to
        // 1/0.
        map.putIfNotNull("SB_DATA_ROAMING", subscriptionInfo?.dataRoaming)
        map.putIfNotNull("SB_DISPLAY_NAME", subscriptionInfo?.displayName)
        map.putIfNotNull("SB_ID", subscriptionInfo?.id)
        map.putIfNotNull("SB_IS_DATA_SIM", subscriptionInfo?.isDataSim?.let { if (it) 1 else 0 })
        map.putIfNotNull("SB_IS_DEFAULT_SIM", subscriptionInfo?.isDefaultSim?.let { if (it) 1 else 0 })
        map.putIfNotNull("SB_IS_SMS_SIM", subscriptionInfo?.isSmsSim?.let { if (it) 1 else 0 })
        map.putIfNotNull("SB_IS_VOICE_SIM", subscriptionInfo?.isVoiceSim?.let { if (it) 1 else 0 })
        map.putIfNotNull("SB_MCCMNC_LIST", subscriptionInfo?.mccmncList)
        map.putIfNotNull("SB_NETWORK_ID", subscriptionInfo?.networkId)
        map.putIfNotNull("SB_SLOT_INDEX", subscriptionInfo?.slotIndex)
        map.putIfNotNull("SB_CARD_ID", subscriptionInfo?.cardId)
        map.putIfNotNull("SB_IS_EMBEDDED", subscriptionInfo?.isEmbedded?.let { if (it) 1 else 0 })
        map.putIfNotNull("SB_ACTIVE_DATA_ID", subscriptionInfo?.activeDataId)

        // The esim section is passed to the helper even when it is null; addEsimInfo reads it only
        // through safe calls.
        addEsimInfo(esimInfo = telemetry.esim, map = map)

        val telephony: TelephonyInfo? = telemetry.telephony
        map.putIfNotNull("CALL_STATE", telephony?.callState)
        map.putIfNotNull("DATA_ACTIVITY", telephony?.dataActivity)
        map.putIfNotNull("DATA_STATE", telephony?.dataState)
        // IS_NETWORK_ROAMING is the only telephony value converted to 1/0. Call, data and
        // network-type values are stored as received.
        map.putIfNotNull("IS_NETWORK_ROAMING", telephony?.isNetworkRoaming?.let { if (it) 1 else 0 })
        map.putIfNotNull("NETWORK_ID", telephony?.networkId)
        map.putIfNotNull("NETWORK_ID_SIM", telephony?.networkIdSim)
        map.putIfNotNull("NETWORK_NAME", telephony?.networkName)
        map.putIfNotNull("NETWORK_NAME_SIM", telephony?.networkNameSim)
        map.putIfNotNull("NETWORK_TYPE_INT", telephony?.networkTypeInt)
        map.putIfNotNull("VOICE_NETWORK_TYPE_INT", telephony?.voiceNetworkTypeInt)
        map.putIfNotNull("ACTIVE_MODEM_COUNT", telephony?.activeModemCount)
        map.putIfNotNull("SUPPORTED_MODEM_COUNT", telephony?.supportedModemCount)

        // Signal-strength keys have no CS_ prefix, so they never collide with the per-technology
        // CS_ keys written further down.
        addSignalInfo(signal = telemetry.signalStrength, map = map)

        // Display keys are written with a DISPLAY_ prefix, so they sit beside NETWORK_TYPE_INT
        // from telephony without overwriting it.
        addDisplayInfo(display = telemetry.display, map = map)

        val appStandby: AppStandbyInfo? = telemetry.appStandby
        map.putIfNotNull("IS_APP_INACTIVE", appStandby?.isAppInactive?.let { if (it) 1 else 0 })
        // FOREGROUND_APP_PROCESS has no IS_ prefix but is still coded 1/0 like the other standby
        // flags. The bucket value stays raw.
        map.putIfNotNull("FOREGROUND_APP_PROCESS", appStandby?.foregroundAppProcess?.let { if (it) 1 else 0 })
        map.putIfNotNull("IS_DEVICE_IDLE", appStandby?.isDeviceIdle?.let { if (it) 1 else 0 })
        map.putIfNotNull("IS_POWER_SAVE_MODE", appStandby?.isPowerSaveMode?.let { if (it) 1 else 0 })
        map.putIfNotNull("APP_STANDBY_BUCKET", appStandby?.bucket)

        // The experimental value is stored as a single entry, as received.
        map.putIfNotNull("EXPERIMENTAL", telemetry.experimental)

        addPublicIpInfo(publicIp = telemetry.publicIp, map = map)

        val wifi: WifiNetworkInfo? = telemetry.wifi
        // Every WF_ key and WIFI_ON are read from the same wifi section, so all of them are null
        // whenever wifi is null. WF_HIDDEN_SSID, WF_80211MC, WF_PASSPOINT and WIFI_ON are
        // converted to 1/0.
        map.putIfNotNull("WF_BSSID", wifi?.bssid)
        map.putIfNotNull("WF_FREQ", wifi?.freq)
        map.putIfNotNull("WF_SSID", wifi?.ssid)
        map.putIfNotNull("WF_HIDDEN_SSID", wifi?.hiddenSsid?.let { if (it) 1 else 0 })
        map.putIfNotNull("WF_LINK_SPD", wifi?.linkSpeed)
        map.putIfNotNull("WF_RSSI", wifi?.rssi)
        map.putIfNotNull("WF_MAC_ADDRESS", wifi?.macAddress)
        map.putIfNotNull("WF_IP", wifi?.ip)
        map.putIfNotNull("WF_SUPPLICANT_STATE", wifi?.supplicantState)
        map.putIfNotNull("WF_CAPABILITIES", wifi?.capabilities)
        map.putIfNotNull("WF_CENTER_FQ_0", wifi?.centerFq0)
        map.putIfNotNull("WF_CENTER_FQ_1", wifi?.centerFq1)
        map.putIfNotNull("WF_CHANNEL_WD", wifi?.channelWidth)
        // WF_FQ reads fq, a different property from the freq stored under WF_FREQ, so both entries
        // are written.
        map.putIfNotNull("WF_FQ", wifi?.fq)
        map.putIfNotNull("WF_80211MC", wifi?.is80211mc?.let { if (it) 1 else 0 })
        map.putIfNotNull("WF_PASSPOINT", wifi?.passpoint?.let { if (it) 1 else 0 })
        map.putIfNotNull("WF_LEVEL", wifi?.level)
        map.putIfNotNull("WF_OPERATOR_NAME", wifi?.operatorName)
        map.putIfNotNull("WF_VENUE_NAME", wifi?.venueName)
        map.putIfNotNull("WF_SCAN_AGE", wifi?.scanAge)
        map.putIfNotNull("WIFI_ON", wifi?.wifiOn?.let { if (it) 1 else 0 })

        val dhcp: DhcpInfo? = telemetry.dhcp
        // DHCP values are copied as received; no address formatting or conversion happens here.
        map.putIfNotNull("DHCP_DNS1", dhcp?.dns1)
        map.putIfNotNull("DHCP_DNS2", dhcp?.dns2)
        map.putIfNotNull("DHCP_GATEWAY", dhcp?.gateway)
        map.putIfNotNull("DHCP_IP", dhcp?.ip)
        map.putIfNotNull("DHCP_LEASE_DUR", dhcp?.leaseDuration)
        map.putIfNotNull("DHCP_NETMASK", dhcp?.netmask)
        map.putIfNotNull("DHCP_SERVER_ADDR", dhcp?.serverAddr)

        val networkCapabilities: NetworkCapabilitiesInfo? = telemetry.networkCapabilities
        // Every capability flag in this block is coded 1/0. Only the two bandwidth values at the
        // end keep their raw numbers.
        map.putIfNotNull("NC_IS_CAPTIVE_PORTAL", networkCapabilities?.captivePortal?.let { if (it) 1 else 0 })
        map.putIfNotNull("NC_IS_CBS_AVAILABLE", networkCapabilities?.cbsAvailable?.let { if (it) 1 else 0 })
        map.putIfNotNull("NC_IS_DUN_AVAILABLE", networkCapabilities?.dunAvailable?.let { if (it) 1 else 0 })
        map.putIfNotNull("NC_IS_EIMS_AVAILABLE", networkCapabilities?.eimsAvailable?.let { if (it) 1 else 0 })
        map.putIfNotNull("NC_IS_FOREGROUND_APPS", networkCapabilities?.foregroundApps?.let { if (it) 1 else 0 })
        map.putIfNotNull("NC_IS_FOTA_AVAILABLE", networkCapabilities?.fotaAvailable?.let { if (it) 1 else 0 })
        map.putIfNotNull("NC_IS_IA_AVAILABLE", networkCapabilities?.iaAvailable?.let { if (it) 1 else 0 })
        map.putIfNotNull("NC_IS_IMS_AVAILABLE", networkCapabilities?.imsAvailable?.let { if (it) 1 else 0 })
        map.putIfNotNull("NC_IS_INTERNET_AVAILABLE", networkCapabilities?.internetAvailable?.let { if (it) 1 else 0 })
        map.putIfNotNull("NC_IS_MMS_AVAILABLE", networkCapabilities?.mmsAvailable?.let { if (it) 1 else 0 })
        map.putIfNotNull("NC_IS_RCS_AVAILABLE", networkCapabilities?.rcsAvailable?.let { if (it) 1 else 0 })
        map.putIfNotNull("NC_IS_SUPL_AVAILABLE", networkCapabilities?.suplAvailable?.let { if (it) 1 else 0 })
        map.putIfNotNull("NC_IS_WIFI_P2P_AVAILABLE", networkCapabilities?.wifiP2pAvailable?.let { if (it) 1 else 0 })
        map.putIfNotNull("NC_IS_XCAP_AVAILABLE", networkCapabilities?.xcapAvailable?.let { if (it) 1 else 0 })
        map.putIfNotNull("NC_IS_NOT_CONGESTED", networkCapabilities?.notCongested?.let { if (it) 1 else 0 })
        map.putIfNotNull("NC_IS_NOT_METERED", networkCapabilities?.notMetered?.let { if (it) 1 else 0 })
        map.putIfNotNull("NC_IS_NOT_RESTRICTED", networkCapabilities?.notRestricted?.let { if (it) 1 else 0 })
        map.putIfNotNull("NC_IS_NOT_ROAMING", networkCapabilities?.notRoaming?.let { if (it) 1 else 0 })
        map.putIfNotNull("NC_IS_NOT_SUSPENDED", networkCapabilities?.notSuspended?.let { if (it) 1 else 0 })
        map.putIfNotNull("NC_IS_NOT_VPN", networkCapabilities?.notVpn?.let { if (it) 1 else 0 })
        map.putIfNotNull("NC_IS_TRUSTED", networkCapabilities?.trusted?.let { if (it) 1 else 0 })
        map.putIfNotNull("NC_IS_VALIDATED", networkCapabilities?.validated?.let { if (it) 1 else 0 })
        map.putIfNotNull("NC_IS_TRANSPORT_BLUETOOTH", networkCapabilities?.transportBluetooth?.let { if (it) 1 else 0 })
        map.putIfNotNull("NC_IS_TRANSPORT_CELLULAR", networkCapabilities?.transportCellular?.let { if (it) 1 else 0 })
        map.putIfNotNull("NC_IS_TRANSPORT_ETHERNET", networkCapabilities?.transportEthernet?.let { if (it) 1 else 0 })
        map.putIfNotNull("NC_IS_TRANSPORT_LOWPAN", networkCapabilities?.transportLowpan?.let { if (it) 1 else 0 })
        map.putIfNotNull("NC_IS_TRANSPORT_VPN", networkCapabilities?.transportVpn?.let { if (it) 1 else 0 })
        map.putIfNotNull("NC_IS_TRANSPORT_WIFI", networkCapabilities?.transportWifi?.let { if (it) 1 else 0 })
        map.putIfNotNull("NC_IS_TRANSPORT_WIFI_AWARE", networkCapabilities?.transportWifiAware?.let { if (it) 1 else 0 })
        map.putIfNotNull("NC_UPSTREAM_BANDWIDTH_KBPS", networkCapabilities?.upstreamBandwidthKbps)
        map.putIfNotNull("NC_DOWNSTREAM_BANDWIDTH_KBPS", networkCapabilities?.downstreamBandwidthKbps)

        val battery: BatteryInfo? = telemetry.battery
        // Level and scale are stored separately and no ratio is computed. For example, level 45
        // and scale 100 give BT_LEVEL 45 and BT_SCALE 100, not a percentage.
        map.putIfNotNull("BT_LEVEL", battery?.level)
        map.putIfNotNull("BT_SCALE", battery?.scale)
        map.putIfNotNull("BT_HEALTH", battery?.health)
        map.putIfNotNull("BT_PLUGGED", battery?.plugged)
        map.putIfNotNull("BT_STATUS", battery?.status)
        map.putIfNotNull("BT_TECH", battery?.tech)
        map.putIfNotNull("BT_TEMP", battery?.temp)
        map.putIfNotNull("BT_VOLT", battery?.volt)
        // BT_PRESENT is the only battery value converted to 1/0.
        map.putIfNotNull("BT_PRESENT", battery?.present?.let { if (it) 1 else 0 })

        val gsm: GsmCellInfo? = telemetry.gsm
        // Each cell section is independent. Identity keys use the technology prefix and signal
        // keys use CS_ plus the technology, so several sections can be filled from one snapshot
        // without overwriting each other.
        map.putIfNotNull("GSM_CID", gsm?.cid)
        map.putIfNotNull("GSM_LAC", gsm?.lac)
        map.putIfNotNull("GSM_MCC", gsm?.mcc)
        map.putIfNotNull("GSM_MNC", gsm?.mnc)
        map.putIfNotNull("GSM_ARFCN", gsm?.arfcn)
        map.putIfNotNull("GSM_BSIC", gsm?.bsic)
        map.putIfNotNull("CS_GSM_ASU", gsm?.asu)
        map.putIfNotNull("CS_GSM_DBM", gsm?.dbm)
        map.putIfNotNull("CS_GSM_LEVEL", gsm?.level)

        val lte: LteCellInfo? = telemetry.lte
        map.putIfNotNull("LTE_CI", lte?.ci)
        map.putIfNotNull("LTE_PCI", lte?.pci)
        map.putIfNotNull("LTE_TAC", lte?.tac)
        map.putIfNotNull("LTE_MCC", lte?.mcc)
        map.putIfNotNull("LTE_MNC", lte?.mnc)
        map.putIfNotNull("LTE_EARFCN", lte?.earfcn)
        map.putIfNotNull("CS_LTE_ASU", lte?.asu)
        // CS_LTE_RSRQ from the lte section and LTE_RSRQ from lteSignal are separate keys, so both
        // values can appear in one map.
        map.putIfNotNull("CS_LTE_RSRQ", lte?.rsrq)
        map.putIfNotNull("CS_LTE_RSSNR", lte?.rssnr)
        map.putIfNotNull("CS_LTE_DBM", lte?.dbm)
        map.putIfNotNull("CS_LTE_LEVEL", lte?.level)
        map.putIfNotNull("CS_LTE_TIMING_ADVANCE", lte?.timingAdvance)
        map.putIfNotNull("LTE_CI_CONNECTION_STATUS", lte?.ciConnectionStatus)

        val cdma: CdmaCellInfo? = telemetry.cdma
        map.putIfNotNull("CDMA_BSID", cdma?.bsid)
        map.putIfNotNull("CDMA_SYS_ID", cdma?.sysId)
        map.putIfNotNull("CDMA_NET_ID", cdma?.netId)
        map.putIfNotNull("CDMA_LAT", cdma?.lat)
        map.putIfNotNull("CDMA_LNG", cdma?.lng)
        map.putIfNotNull("CS_CDMA_ASU", cdma?.asu)
        // CS_CDMA_DBM here is a different key from the CDMA_DBM written by addSignalInfo.
        map.putIfNotNull("CS_CDMA_DBM", cdma?.dbm)
        map.putIfNotNull("CS_CDMA_ECIO", cdma?.ecio)
        map.putIfNotNull("CS_CDMA_LEVEL", cdma?.level)
        map.putIfNotNull("CS_EVDO_DBM", cdma?.evdoDbm)
        map.putIfNotNull("CS_EVDO_ECIO", cdma?.evdoEcio)
        map.putIfNotNull("CS_EVDO_LEVEL", cdma?.evdoLevel)
        map.putIfNotNull("CS_EVDO_SNR", cdma?.evdoSnr)

        val wcdma: WcdmaCellInfo? = telemetry.wcdma
        map.putIfNotNull("WCDMA_CID", wcdma?.cid)
        map.putIfNotNull("WCDMA_LAC", wcdma?.lac)
        map.putIfNotNull("WCDMA_MCC", wcdma?.mcc)
        map.putIfNotNull("WCDMA_MNC", wcdma?.mnc)
        map.putIfNotNull("WCDMA_PSC", wcdma?.psc)
        map.putIfNotNull("WCDMA_UARFCN", wcdma?.uarfcn)
        map.putIfNotNull("CS_WCDMA_ASU", wcdma?.asu)
        map.putIfNotNull("CS_WCDMA_DBM", wcdma?.dbm)
        map.putIfNotNull("CS_WCDMA_LEVEL", wcdma?.level)

        val simCarrier: SimCarrierInfo? = telemetry.simCarrier
        map.putIfNotNull("SIM_CARRIER_ID", simCarrier?.carrierId)
        map.putIfNotNull("SIM_CARRIER_NAME", simCarrier?.carrierName)
        map.putIfNotNull("SIM_SPECIFIC_CARRIER_ID", simCarrier?.specificCarrierId)
        map.putIfNotNull("SIM_SPECIFIC_CARRIER_NAME", simCarrier?.specificCarrierName)

        val lteSignal: LteSignalInfo? = telemetry.lteSignal
        // The lteSignal section supplies its own LTE_-prefixed keys, separate from the CS_LTE_*
        // values taken from the lte cell section.
        map.putIfNotNull("LTE_RSRP", lteSignal?.rsrp)
        map.putIfNotNull("LTE_RSRQ", lteSignal?.rsrq)
        map.putIfNotNull("LTE_RSSNR", lteSignal?.rssnr)
        map.putIfNotNull("LTE_CQI", lteSignal?.cqi)

        val screen: ScreenInfo? = telemetry.screen
        // SCREEN_ON and SCREEN_LOCKED follow the same 1/0 coding, and are null when the screen
        // section is null.
        map.putIfNotNull("SCREEN_ON", screen?.on?.let { if (it) 1 else 0 })
        map.putIfNotNull("SCREEN_LOCKED", screen?.locked?.let { if (it) 1 else 0 })

        // Data-traffic keys are added last. Their position does not affect the HashMap's iteration
        // order.
        addDataTrafficInfo(dataTraffic = telemetry.dataTraffic, map = map)
        // The filled map is returned as Any. No copy is made, so the caller owns this instance.
        return map
    }

    /**
     * Copies the 25 traffic counters exactly as received, under DT_ keys; no delta or total is
     * computed here. It only reads through safe calls, so a null dataTraffic is accepted, and it
     * works on any HashMap<String, Any?> passed in.
     */
    fun addDataTrafficInfo(dataTraffic: DataTrafficInfo?, map: HashMap<String, Any?>) {
        map.putIfNotNull("DT_DELTA_TX_BYTES_WIFI", dataTraffic?.deltaTxBytesWifi)
        map.putIfNotNull("DT_DELTA_RX_BYTES_WIFI", dataTraffic?.deltaRxBytesWifi)
        map.putIfNotNull("DT_DELTA_TX_BYTES_CELL", dataTraffic?.deltaTxBytesCell)
        map.putIfNotNull("DT_DELTA_RX_BYTES_CELL", dataTraffic?.deltaRxBytesCell)
        map.putIfNotNull("DT_DELTA_INTERVAL", dataTraffic?.deltaInterval)
        map.putIfNotNull("DT_DELTA_TX_DROPS_WIFI", dataTraffic?.deltaTxDropsWifi)
        map.putIfNotNull("DT_DELTA_TX_PACKETS_WIFI", dataTraffic?.deltaTxPacketsWifi)
        map.putIfNotNull("DT_DELTA_TX_DROPS_CELL", dataTraffic?.deltaTxDropsCell)
        map.putIfNotNull("DT_DELTA_TX_PACKETS_CELL", dataTraffic?.deltaTxPacketsCell)
        map.putIfNotNull("DT_DELTA_RX_DROPS_WIFI", dataTraffic?.deltaRxDropsWifi)
        map.putIfNotNull("DT_DELTA_RX_PACKETS_WIFI", dataTraffic?.deltaRxPacketsWifi)
        map.putIfNotNull("DT_DELTA_RX_DROPS_CELL", dataTraffic?.deltaRxDropsCell)
        map.putIfNotNull("DT_DELTA_RX_PACKETS_CELL", dataTraffic?.deltaRxPacketsCell)
        map.putIfNotNull("DT_TOT_TX_DROPS_WIFI", dataTraffic?.totTxDropsWifi)
        map.putIfNotNull("DT_TOT_TX_PACKETS_WIFI", dataTraffic?.totTxPacketsWifi)
        map.putIfNotNull("DT_TOT_TX_DROPS_CELL", dataTraffic?.totTxDropsCell)
        map.putIfNotNull("DT_TOT_TX_PACKETS_CELL", dataTraffic?.totTxPacketsCell)
        map.putIfNotNull("DT_TOT_RX_DROPS_WIFI", dataTraffic?.totRxDropsWifi)
        map.putIfNotNull("DT_TOT_RX_PACKETS_WIFI", dataTraffic?.totRxPacketsWifi)
        map.putIfNotNull("DT_TOT_RX_DROPS_CELL", dataTraffic?.totRxDropsCell)
        map.putIfNotNull("DT_TOT_RX_PACKETS_CELL", dataTraffic?.totRxPacketsCell)
        map.putIfNotNull("DT_TOT_RX_BYTES_CELL", dataTraffic?.totRxBytesCell)
        map.putIfNotNull("DT_TOT_RX_BYTES_WIFI", dataTraffic?.totRxBytesWifi)
        map.putIfNotNull("DT_TOT_TX_BYTES_CELL", dataTraffic?.totTxBytesCell)
        map.putIfNotNull("DT_TOT_TX_BYTES_WIFI", dataTraffic?.totTxBytesWifi)
    }

    fun addEsimInfo(esimInfo: EsimInfo?, map: HashMap<String, Any?>) {
        // Only isEnabled is converted to 1/0; the OS version and card id are stored raw.
        map.putIfNotNull("IS_ESIM_ENABLED", esimInfo?.isEnabled?.let { if (it) 1 else 0 })
        map.putIfNotNull("ESIM_OS_VERSION", esimInfo?.osVersion)
        map.putIfNotNull("ESIM_CARD_ID_FOR_DEFAULT_EUICC", esimInfo?.cardIdForDefaultEuicc)
    }

    fun addPublicIpInfo(publicIp: PublicIpInfo?, map: HashMap<String, Any?>) {
        // The single IP, its timestamp and the ips value are stored side by side. This method
        // never cross-checks one against another.
        map.putIfNotNull("LAST_PUBLIC_IP", publicIp?.ip)
        map.putIfNotNull("LAST_PUBLIC_IP_TIMESTAMP", publicIp?.timestamp)
        map.putIfNotNull("LAST_PUBLIC_IPS", publicIp?.ips)
    }

    fun addSignalInfo(signal: SignalStrengthInfo?, map: HashMap<String, Any?>) {
        // Copies signal values raw under unprefixed keys. For example, CDMA_DBM here is kept apart
        // from CS_CDMA_DBM, which toMap takes from the cdma cell section.
        map.putIfNotNull("GSM_SIGNAL_STRENGTH", signal?.gsmSignalStrength)
        map.putIfNotNull("GSM_BIT_ERROR_RATE", signal?.gsmBitErrorRate)
        map.putIfNotNull("CDMA_DBM", signal?.cdmaDbm)
        map.putIfNotNull("CDMA_ECIO", signal?.cdmaEcio)
        map.putIfNotNull("EVDO_DBM", signal?.evdoDbm)
        map.putIfNotNull("EVDO_ECIO", signal?.evdoEcio)
        map.putIfNotNull("EVDO_SNR", signal?.evdoSnr)
        map.putIfNotNull("SIGNAL_STRENGTH_STRING", signal?.signalStrengthString)
        map.putIfNotNull("SIGNAL_STRENGTH_TIME", signal?.signalStrengthTime)
    }

    fun addDisplayInfo(display: DisplayInfo?, map: HashMap<String, Any?>) {
        // The network type, override type and update time from the display section are stored raw,
        // each under a DISPLAY_ key.
        map.putIfNotNull("DISPLAY_NETWORK_TYPE_INT", display?.networkTypeInt)
        map.putIfNotNull("DISPLAY_OVERRIDE_NETWORK_TYPE_INT", display?.overrideNetworkTypeInt)
        map.putIfNotNull("DISPLAY_NETWORK_TYPE_UPDATE_TIME", display?.updateTime)
    }
}
