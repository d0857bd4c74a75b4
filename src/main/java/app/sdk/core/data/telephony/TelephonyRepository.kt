/*
 * Wraps a possibly null TelephonyManager for one subscription. When the manager is missing, a
 * permission is lacking or the API level is too low, it answers with defaults such as null, false
 * or an UNKNOWN constant. Cell lists come from CellsInfoRepository, which is handed this
 * repository so it reaches the same manager; the per-technology identity and signal getters then
 * pick from such a list. A null answer from hasReadPhoneStatePermission counts as granted
 * everywhere here.
 */
package app.sdk.core.data.telephony

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.os.Build
import android.telephony.CellIdentityCdma
import android.telephony.CellIdentityGsm
import android.telephony.CellIdentityLte
import android.telephony.CellIdentityWcdma
import android.telephony.CellInfo
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoWcdma
import android.telephony.CellLocation
import android.telephony.CellSignalStrengthCdma
import android.telephony.CellSignalStrengthGsm
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthWcdma
import android.telephony.TelephonyManager
import android.telephony.cdma.CdmaCellLocation
import android.telephony.gsm.GsmCellLocation
import app.core.DeviceSdk
import app.core.ParentApplication
import app.sdk.core.domain.subscription.TelephonySubscriptions
import app.sdk.core.domain.permission.PermissionSource
import app.storage.NetworkStateRepository
import e.c.b.e.network.NetworkType
import java.util.regex.Pattern

class TelephonyRepository(
        private val deviceSdk: DeviceSdk,
        private val parentApplication: ParentApplication,
        val telephonyManager: TelephonyManager?,
        private val permissionChecker: PermissionSource,
        private val telephonySubscriptions: TelephonySubscriptions,
        private val phoneState: SdkListener?,
        private val networkStateRepository: NetworkStateRepository,
        private val networkGenerationChecker: NetworkGenerationChecker,
        private val cellsInfoRepository: CellsInfoRepository,
        private val subscriptionId: Int,
) {

    /**
     * Captures the true or false after mIsUsingCarrierAggregation, allowing whitespace around the
     * equals sign. For example, group 1 of mIsUsingCarrierAggregation = false is false.
     */
    val carrierAggregationPattern: Pattern = Pattern.compile(
            "mIsUsingCarrierAggregation\\s*=\\s*(true|false)")

    /**
     * Not cached: every read runs a fresh CellsInfoRepository request, which on API 29 and above
     * may wait up to two seconds. Read it once and pass that list to all the getters below.
     */
    val cellsInfo: List<CellInfo>
        get() = cellsInfoRepository.requestCellsInfo(this)

    @SuppressLint("NewApi", "MissingPermission")
    fun getDataNetworkType(): Int {
        var networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN
        if (permissionChecker.hasReadPhoneStatePermission() != false && telephonyManager != null && deviceSdk.isApi24OrAbove()) {
            networkType = telephonyManager.dataNetworkType
        }
        return networkType
    }

    @SuppressLint("HardwareIds", "MissingPermission", "NewApi")
    fun getDeviceId(): String? {
        var id: String? = null
        if (permissionChecker.hasReadPhoneStatePermission() == false || deviceSdk.isApi29OrAbove()) {
            return null
        }
        if (deviceSdk.isApi26OrAbove() && getPhoneTypeName() == "CDMA") {
            id = telephonyManager?.meid
        } else if (deviceSdk.isApi26OrAbove() && getPhoneTypeName() == "GSM") {
            id = telephonyManager?.imei
        } else {
            id = telephonyManager?.deviceId
        }
        return id
    }

    /**
     * On API 30 and above the country is read for the SIM slot that TelephonySubscriptions
     * resolves for this subscriptionId. When no slot is found, or below API 30, the manager's
     * default networkCountryIso is used.
     */
    val networkCountryIso: String?
        get() {
            var iso: String? = null
            if (deviceSdk.isApi30OrAbove()) {
                var slotIndex: Int? = telephonySubscriptions.getSlotIndex(
                        subscriptionId
                )
                if (slotIndex != null) {
                    iso = telephonyManager?.getNetworkCountryIso(slotIndex)
                } else {
                    iso = telephonyManager?.networkCountryIso
                }
            } else {
                iso = telephonyManager?.networkCountryIso
            }
            return iso
        }

    /**
     * Falls back to DATA_UNKNOWN when there is no manager, or when reading dataState throws a
     * SecurityException, which is dropped without a report.
     */
    val dataState: Int
        get() {
            var dataState = TelephonyManager.DATA_UNKNOWN
            try {
                if (telephonyManager != null) {
                    dataState = telephonyManager.dataState
                }
            } catch (e: SecurityException) {
            }
            return dataState
        }

    val dataActivity: Int
        get() {
            var dataActivity = TelephonyManager.DATA_ACTIVITY_NONE
            if (telephonyManager != null) {
                dataActivity = telephonyManager.dataActivity
            }
            return dataActivity
        }

    /**
     * The operator and SIM getters return null, and isNetworkRoaming returns false, when there is
     * no manager. Otherwise the manager's value passes through unchanged.
     */
    fun getNetworkOperator(): String? {
        return if (telephonyManager != null) {
            telephonyManager.networkOperator
        } else {
            null
        }
    }

    fun getSimOperator(): String? {
        return if (telephonyManager != null) {
            telephonyManager.simOperator
        } else {
            null
        }
    }

    fun getSimOperatorName(): String? {
        return if (telephonyManager != null) {
            telephonyManager.simOperatorName
        } else {
            null
        }
    }

    fun isNetworkRoaming(): Boolean {
        return if (telephonyManager != null) {
            telephonyManager.isNetworkRoaming
        } else {
            false
        }
    }

    /**
     * The four known phone types map to fixed names, and any other value becomes its decimal text;
     * for example, 5 gives "5". "Unknown" means there is no manager. getDeviceId compares against
     * "CDMA" and "GSM", so renaming those changes which identifier it reads.
     */
    fun getPhoneTypeName(): String {
        return if (telephonyManager != null) {
            when (telephonyManager.phoneType) {

                TelephonyManager.PHONE_TYPE_SIP -> {
                    return "SIP"
                }
                TelephonyManager.PHONE_TYPE_CDMA -> {
                    return "CDMA"
                }
                TelephonyManager.PHONE_TYPE_GSM -> {
                    return "GSM"
                }
                TelephonyManager.PHONE_TYPE_NONE -> {
                    return "None"
                }
                else -> telephonyManager.phoneType.toString()
            }
        } else {
            "Unknown"
        }
    }

    fun getServiceStateString(): String? {
        return phoneState?.serviceState?.toString()
    }

    /**
     * Null rather than NETWORK_TYPE_UNKNOWN marks a value that could not be read: permission
     * explicitly false, a device below API 24, or no manager.
     */
    @get:TargetApi(Build.VERSION_CODES.N)
    @get:SuppressLint("MissingPermission")
    val voiceNetworkType: Int?
        get() {
            var voiceNetworkType: Int? = null
            if (permissionChecker.hasReadPhoneStatePermission() == false || !deviceSdk.isApi24OrAbove()) {
                return voiceNetworkType
            }
            if (telephonyManager != null) {
                voiceNetworkType = telephonyManager.voiceNetworkType
            }
            return voiceNetworkType
        }

    @SuppressLint("NewApi", "MissingPermission")
    fun getNetworkType(): Int {
        val hasPhoneStatePermission = permissionChecker.hasReadPhoneStatePermission() ?: true

        if (parentApplication.isTargetSdk29OrAbove() && deviceSdk.isApi29OrAbove() && !hasPhoneStatePermission) {
            return networkStateRepository.getMobileNetworkSubtype()
        }
        return if (deviceSdk.isApi30OrAbove() && hasPhoneStatePermission) {
            telephonyManager?.dataNetworkType ?: TelephonyManager.NETWORK_TYPE_UNKNOWN
        } else telephonyManager?.networkType ?: TelephonyManager.NETWORK_TYPE_UNKNOWN
    }

    @SuppressLint("MissingPermission")
    fun getCdmaCellLocation(): CdmaCellLocation? {
        // The location is read and cast only when location permission is held and it is CDMA;
        // otherwise null.
        val loc: CellLocation? = if (permissionChecker.hasLocationPermission()) telephonyManager?.cellLocation else null
        return if (permissionChecker.hasLocationPermission() && loc is CdmaCellLocation) {
            loc
        } else null

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    fun getCdmaCellIdentity(cellsInfo: List<CellInfo>): CellIdentityCdma? {
        var identity: CellIdentityCdma? = null
        if (deviceSdk.isApi17OrAbove()) {
            for (cellInfo in cellsInfo) {
                if (cellInfo is CellInfoCdma && cellInfo.isRegistered) {
                    identity = cellInfo.cellIdentity
                    break
                }
            }
        }
        return identity
    }

    @SuppressLint("MissingPermission")
    fun getGsmCellLocation(): GsmCellLocation? {
        val loc: CellLocation? = if (permissionChecker.hasLocationPermission()) telephonyManager?.cellLocation else null
        return if (permissionChecker.hasLocationPermission() && loc is GsmCellLocation) {
            loc
        } else null

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    fun getGsmCellIdentity(cellsInfo: List<CellInfo>): CellIdentityGsm? {
        var identity: CellIdentityGsm? = null
        if (deviceSdk.isApi17OrAbove()) {
            for (cellInfo in cellsInfo) {
                if (cellInfo is CellInfoGsm && cellInfo.isRegistered) {
                    identity = cellInfo.cellIdentity
                    break
                }
            }
        }
        return identity
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    fun getLteCellIdentity(cellsInfo: List<CellInfo>): CellIdentityLte? {
        var identity: CellIdentityLte? = null
        if (deviceSdk.isApi17OrAbove()) {
            for (cellInfo in cellsInfo) {
                if (cellInfo is CellInfoLte && cellInfo.isRegistered) {
                    identity = cellInfo.cellIdentity
                    break
                }
            }
        }
        return identity
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    fun getWcdmaCellIdentity(cellsInfo: List<CellInfo>): CellIdentityWcdma? {
        var identity: CellIdentityWcdma? = null
        if (deviceSdk.isApi18OrAbove()) {
            for (cellInfo in cellsInfo) {
                if (cellInfo is CellInfoWcdma && cellInfo.isRegistered) {
                    identity = cellInfo.cellIdentity
                    break
                }
            }
        }
        return identity
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    fun getCdmaSignalStrength(cellsInfo: List<CellInfo>): CellSignalStrengthCdma? {
        var signalStrength: CellSignalStrengthCdma? = null
        if (deviceSdk.isApi17OrAbove()) {
            for (cellInfo in cellsInfo) {
                if (cellInfo is CellInfoCdma && cellInfo.isRegistered) {
                    signalStrength = cellInfo.cellSignalStrength
                    break
                }
            }
        }
        return signalStrength
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    fun getGsmSignalStrength(cellsInfo: List<CellInfo>): CellSignalStrengthGsm? {
        var signalStrength: CellSignalStrengthGsm? = null
        if (deviceSdk.isApi17OrAbove()) {
            for (cellInfo in cellsInfo) {
                if (cellInfo is CellInfoGsm && cellInfo.isRegistered) {
                    signalStrength = cellInfo.cellSignalStrength
                    break
                }
            }
        }
        return signalStrength
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    fun getLteSignalStrength(cellsInfo: List<CellInfo>): CellSignalStrengthLte? {
        var signalStrength: CellSignalStrengthLte? = null
        if (deviceSdk.isApi17OrAbove()) {
            for (cellInfo in cellsInfo) {
                if (cellInfo is CellInfoLte && cellInfo.isRegistered) {
                    signalStrength = cellInfo.cellSignalStrength
                    break
                }
            }
        }
        return signalStrength
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    fun getWcdmaSignalStrength(cellsInfo: List<CellInfo>): CellSignalStrengthWcdma? {
        var signalStrength: CellSignalStrengthWcdma? = null
        if (deviceSdk.isApi18OrAbove()) {
            for (cellInfo in cellsInfo) {
                if (cellInfo is CellInfoWcdma && cellInfo.isRegistered) {
                    signalStrength = cellInfo.cellSignalStrength
                    break
                }
            }
        }
        return signalStrength
    }

    /**
     * The generation of a network type read from this repository; a connected NR state makes it 5G.
     */
    fun getNetworkGeneration(networkType: Int): NetworkType =
        networkGenerationChecker.getNetworkGeneration(networkType)
}
