/*
 * Builds one TelemetrySnapshot per run and hands it to the listener. execute calls super.execute,
 * builds the snapshot from a single clock reading, calls onFinish and only then delivers the
 * result. snapshot creates one TelephonyRepository and one list of cells and passes both to the
 * service-state, subscription, eSIM, telephony, SIM-carrier and per-technology cell readers, so
 * all of these groups come from the same reading. Every group goes through read, so a
 * RuntimeException in one source nulls that group alone and the snapshot is still delivered.
 */
package app.jobs

import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.provider.Settings
import android.telephony.CellInfo
import android.telephony.CellInfoLte
import android.telephony.SubscriptionManager
import app.core.ContentResolverHolder
import app.core.DeviceSdk
import app.core.ParentApplication
import app.core.sdk.data.jobs.result.CdmaCellInfo
import app.core.sdk.data.jobs.result.EsimInfo
import app.core.sdk.data.jobs.result.GsmCellInfo
import app.core.sdk.data.jobs.result.LocationInfo
import app.core.sdk.data.jobs.result.LocationStateInfo
import app.core.sdk.data.jobs.result.LteCellInfo
import app.core.sdk.data.jobs.result.MobileDataInfo
import app.core.sdk.data.jobs.result.PermissionInfo
import app.core.sdk.data.jobs.result.PublicIpInfo
import app.core.sdk.data.jobs.result.ServiceStateInfo
import app.core.sdk.data.jobs.result.SignalStrengthInfo
import app.core.sdk.data.jobs.result.SimCarrierInfo
import app.core.sdk.data.jobs.result.SubscriptionDetails
import app.core.sdk.data.jobs.result.TelemetrySnapshot
import app.core.sdk.data.jobs.result.TelephonyInfo
import app.core.sdk.data.jobs.result.WcdmaCellInfo
import app.euicc.EuiccHandler
import app.measure.callback.Job
import app.measure.callback.JobIdFactory
import app.sdk.core.data.telephony.CellInfoUpdaterFactory
import app.sdk.core.data.telephony.CellsInfoRepository
import app.sdk.core.data.telephony.SdkListener
import app.sdk.core.data.telephony.TelephonyFactory
import app.sdk.core.data.telephony.TelephonyRepository
import app.sdk.core.domain.permission.PermissionSource
import app.sdk.core.domain.subscription.TelephonySubscriptions
import app.storage.DateTimeRepository
import app.storage.DeviceIpRepository
import app.storage.LocationRepository
import app.storage.NetworkStateRepository
import e.c.b.d.fiveg.FiveGDataCollectorFactory
import sdk.mobile.core.data.reflection.LteReflectionCollectorFactory
import sdk.mobile.core.data.usage.collector.DataUsageCollector
import sdk.mobile.core.platform.device.status.AndroidBatteryStatus
import sdk.mobile.core.platform.device.status.AndroidDhcpStatus
import sdk.mobile.core.platform.device.status.AndroidScreenStatus
import sdk.mobile.core.platform.device.status.AndroidSystemStatus
import sdk.mobile.core.platform.device.status.AndroidWifiStatus
import sdk.mobile.core.platform.device.status.network.AndroidNetworkCapability

/**
 * Takes one reading of the device's state: telephony and its registered cells, service state and
 * signal, Wi-Fi and DHCP, the active network's capabilities, battery, screen, eSIM, 5G fields,
 * traffic counters, the last public address, location, permissions and app standby. A source that
 * cannot be read, for want of a permission or an Android version, leaves only its group empty.
 */
class CoreJob(
    private val deviceFeatures: DeviceSdk,
    private val deviceSdk: DeviceSdk,
    private val parentApplication: ParentApplication,
    private val networkStateRepository: NetworkStateRepository,
    connectionRepository: NetworkStateRepository,
    private val systemStatus: AndroidSystemStatus,
    cellInfoUpdaterFactory: CellInfoUpdaterFactory,
    private val telephonySubscriptions: TelephonySubscriptions,
    private val telephonyFactory: TelephonyFactory,
    private val permissionSource: PermissionSource,
    private val deviceSettings: ContentResolverHolder,
    private val version: String,
    private val versionCode: Int,
    private val phoneState: SdkListener,
    private val fiveGFieldDataCollectorFactory: FiveGDataCollectorFactory,
    private val wifiStatus: AndroidWifiStatus,
    private val dhcpStatus: AndroidDhcpStatus,
    private val dateTimeRepository: DateTimeRepository,
    private val networkCapability: AndroidNetworkCapability,
    private val batteryStatus: AndroidBatteryStatus,
    private val locationRepository: LocationRepository,
    private val lteReflectionCollectorFactory: LteReflectionCollectorFactory,
    private val screenStatus: AndroidScreenStatus,
    private val euiccHandler: EuiccHandler,
    private val deviceIpRepository: DeviceIpRepository,
    private val cellInfoRepository: CellsInfoRepository,
    private val dataUsageCollector: DataUsageCollector,
    jobIdFactory: JobIdFactory
) : Job(jobIdFactory) {

    /**
     * The enum constant's name, "CORE"; JobType.fromName maps it back to the constant.
     */
    override fun getJobName(): String = JobType.CORE.name

    override fun execute(taskId: Long, taskName: String, dataEndpoint: String, isStartup: Boolean) {
        // super.execute runs before snapshot, which reads task, jobId and taskId from the base
        // class.
        super.execute(taskId, taskName, dataEndpoint, isStartup)
        // This one timestamp is timeOfResult and is also passed on as the service state's
        // updateTime, the reference for the location's age and signalStrengthTime, so all of them
        // agree.
        val snapshot = snapshot(taskName, dataEndpoint, dateTimeRepository.currentTimeMillis())
        super.onFinish(taskId, taskName)
        // With no listener set, the snapshot is built and then dropped.
        listener?.onResult(jobName, snapshot)
    }

    private fun snapshot(taskName: String, dataEndpoint: String, now: Long): TelemetrySnapshot {
        // A missing task or config leaves the revision, id, hash and cohort fields null; the
        // snapshot is still built.
        val config = task?.config
        // One repository per snapshot, shared by every telephony reader below.
        val telephony = telephonyFactory.create()
        // The cell list is read only once. A throw or a null becomes an empty list, so the four
        // cell readers always get a list, and cellsInfo is null rather than "[]" when no cells are
        // known.
        val cells = read { cellInfoRepository.requestCellsInfo(telephony) }.orEmpty()
        // Each field is filled on its own inside read. experimental stores null instead of an
        // empty result. publicIp is null until a last public address exists; once one does, it is
        // sent together with the full list from getPublicIps.
        return TelemetrySnapshot(
            id = jobId,
            taskId = taskId,
            taskName = taskName,
            jobType = jobName,
            dataEndpoint = dataEndpoint,
            timeOfResult = now,
            name = taskName,
            androidSdk = deviceSdk.sdkVersion,
            androidVrs = deviceSdk.release,
            appVrsCode = parentApplication.appVersionCode(),
            dcVrsCode = version,
            dbVrsCode = versionCode,
            reportConfigRevision = config?.metaId,
            reportConfigId = config?.configId,
            configHash = config?.configHash,
            cohortId = config?.cohortId,
            networkConnectionType = read { networkStateRepository.getActiveNetworkType() },
            cellsInfo = cells.takeIf { it.isNotEmpty() }?.toString(),
            mobileData = read { mobileData() },
            serviceState = read { serviceState(telephony, now) },
            permissionInfo = read { permissionInfo() },
            location = read { location(now) },
            locationState = read { LocationStateInfo(systemStatus.isLocationEnabled()) },
            subscriptionInfo = read { subscription(telephony) },
            esim = read { esim(telephony) },
            telephony = read { telephonyInfo(telephony) },
            signalStrength = read { signalStrength(now) },
            appStandby = read { systemStatus.appStandby() },
            experimental = read { fiveGFieldDataCollectorFactory.create(phoneState).collect(telephony.getServiceStateString()).ifEmpty { null } },
            publicIp = read { deviceIpRepository.getLastPublicIp()?.let { PublicIpInfo(it.ip, it.time, deviceIpRepository.getPublicIps()) } },
            wifi = read { wifiStatus.read() },
            dhcp = read { dhcpStatus.read() },
            networkCapabilities = read { networkCapability.read() },
            battery = read { batteryStatus.read() },
            gsm = read { gsm(telephony, cells) },
            lte = read { lte(telephony, cells) },
            cdma = read { cdma(telephony, cells) },
            wcdma = read { wcdma(telephony, cells) },
            simCarrier = read { simCarrier(telephony) },
            lteSignal = read { lteReflectionCollectorFactory.collect(phoneState.signalStrength) },
            screen = read { screenStatus.read() },
            dataTraffic = read { dataUsageCollector.collect() }
        )
    }

    /**
     * A source that throws, as a read without its permission does, counts as unreadable.
     */
    private inline fun <T> read(source: () -> T?): T? = try {
        // Only RuntimeException is caught, which includes the SecurityException from a missing
        // permission; an Error still propagates and aborts the whole snapshot.
        source()
    } catch (e: RuntimeException) {
        // A failure and a source that returned null look the same to the caller.
        null
    }

    /**
     * Both settings default to -1 when the key is absent, and any negative value becomes null. For
     * mobile_data, 1 gives true and any other non-negative value, such as 0 or 2, gives false;
     * preferred_network_mode is passed on as its raw int.
     */
    private fun mobileData(): MobileDataInfo {
        val resolver = deviceSettings.contentResolver
        return MobileDataInfo(
            dataEnabled = Settings.Global.getInt(resolver, "mobile_data", -1).takeIf { it >= 0 }?.let { it == 1 },
            preferredNetworkMode = Settings.Global.getInt(resolver, "preferred_network_mode", -1).takeIf { it >= 0 }
        )
    }

    /**
     * Null until phoneState has received a service state. Fields added in Pie and R are read only
     * on those versions, which is why the NewApi lint is silenced.
     */
    @SuppressLint("NewApi")
    private fun serviceState(telephony: TelephonyRepository, now: Long): ServiceStateInfo? {
        val state = phoneState.serviceState ?: return null
        val text = state.toString()
        // The carrier-aggregation flag is parsed from the service state's text with the
        // repository's pattern. Group 1 of the first match gives true when it reads "true" in any
        // case and false otherwise; no match leaves the flag null.
        val aggregation = telephony.carrierAggregationPattern.matcher(text)
        return ServiceStateInfo(
            isManual = state.isManualSelection,
            operatorAlphaLng = state.operatorAlphaLong,
            operatorNum = state.operatorNumeric,
            roaming = state.roaming,
            state = state.state,
            isUsingCarrierAggregation = if (aggregation.find()) aggregation.group(1)!!.toBoolean() else null,
            stringValue = text,
            cellBandwidths = if (deviceSdk.isAtLeastPie) state.cellBandwidths.joinToString(",") else null,
            updateTime = now,
            networkRegistrationInfo = if (deviceSdk.isAtLeastR) state.networkRegistrationInfoList.toString() else null
        )
    }

    /**
     * As PackageManager has it: 0 granted, -1 denied.
     */
    private fun permissionInfo(): PermissionInfo {
        // A null answer from permissionSource stays null, so an unknown permission is kept apart
        // from a denied one.
        fun code(granted: Boolean?): Int? =
            granted?.let { if (it) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        // The arguments are positional: phone state, then fine, coarse and background location.
        return PermissionInfo(
            code(permissionSource.hasReadPhoneStatePermission()),
            code(permissionSource.hasFineLocationPermission()),
            code(permissionSource.hasCoarseLocationPermission()),
            code(permissionSource.hasBackgroundLocationPermission())
        )
    }

    private fun location(now: Long): LocationInfo? {
        val location = locationRepository.lastLocation
        // A stored location without coordinates yields no location group at all, whatever else it
        // holds.
        if (!location.hasCoordinates()) {
            return null
        }
        // age is now minus the fix time, e.g. now 10000 and utcTime 4000 give 6000. A negative
        // utcTime gives a null age, while time still carries the raw value.
        return LocationInfo(
            latitude = location.latitude,
            longitude = location.longitude,
            altitude = location.altitude,
            accuracy = location.accuracy,
            age = if (location.utcTime >= 0) now - location.utcTime else null,
            mockingEnabled = location.isFromMockProvider,
            speed = location.speed,
            time = location.utcTime,
            provider = location.provider
        )
    }

    /**
     * The default data subscription, from API 24 on and with the phone-state permission.
     */
    @SuppressLint("MissingPermission", "NewApi")
    private fun subscription(telephony: TelephonyRepository): SubscriptionDetails? {
        // Only an explicit false stops here. A null permission answer lets the read go ahead, and
        // read turns any SecurityException it raises into null.
        if (!deviceSdk.isApi24OrAbove() || permissionSource.hasReadPhoneStatePermission() == false) {
            return null
        }
        val manager = parentApplication.context.getSystemService(SubscriptionManager::class.java) ?: return null
        // When no active subscription has this id, the result carries only the count and the id.
        val dataId = SubscriptionManager.getDefaultDataSubscriptionId()
        // A null list counts as no active subscriptions, so activeCount is 0.
        val active = manager.activeSubscriptionInfoList.orEmpty()
        val info = active.firstOrNull { it.subscriptionId == dataId }
            ?: return SubscriptionDetails(activeCount = active.size, activeDataId = dataId)
        // isDataSim is always true because info was picked by the default data id; the other roles
        // compare its id with the matching defaults. mccmncList joins every active subscription,
        // e.g. MCC 310 and MNC 260 give "310260", with entries split by a comma. slotIndex falls
        // back to simSlotIndex when telephonySubscriptions returns null.
        return SubscriptionDetails(
            activeCount = active.size,
            carrierName = info.carrierName?.toString(),
            dataRoaming = info.dataRoaming,
            displayName = info.displayName?.toString(),
            id = info.subscriptionId,
            isDataSim = true,
            isDefaultSim = info.subscriptionId == SubscriptionManager.getDefaultSubscriptionId(),
            isSmsSim = info.subscriptionId == SubscriptionManager.getDefaultSmsSubscriptionId(),
            isVoiceSim = info.subscriptionId == SubscriptionManager.getDefaultVoiceSubscriptionId(),
            mccmncList = if (deviceSdk.isAtLeastQ) active.joinToString(",") { "${it.mccString}${it.mncString}" } else null,
            networkId = telephony.getNetworkOperator(),
            slotIndex = telephonySubscriptions.getSlotIndex(info.subscriptionId) ?: info.simSlotIndex,
            cardId = if (deviceSdk.isAtLeastQ) info.cardId else null,
            isEmbedded = if (deviceSdk.isAtLeastPie) info.isEmbedded else null,
            activeDataId = dataId
        )
    }

    @SuppressLint("NewApi")
    private fun esim(telephony: TelephonyRepository): EsimInfo? {
        // With no eUICC support or no EuiccManager, the eSIM group is null.
        if (!deviceFeatures.hasEuiccSupport()) {
            return null
        }
        val manager = euiccHandler.euiccManager ?: return null
        // The card id has its own read, so a throw there leaves only that field null and keeps
        // isEnabled and osVersion.
        return EsimInfo(
            isEnabled = manager.isEnabled,
            osVersion = manager.euiccInfo?.osVersion,
            cardIdForDefaultEuicc = if (deviceSdk.isAtLeastQ) read { telephony.telephonyManager?.cardIdForDefaultEuicc } else null
        )
    }

    @SuppressLint("MissingPermission", "NewApi")
    private fun telephonyInfo(telephony: TelephonyRepository): TelephonyInfo? {
        // Without a TelephonyManager the whole group is null.
        val manager = telephony.telephonyManager ?: return null
        // callState and both network types each have their own read, so one denied call does not
        // discard the other fields; the modem counts are read only from R.
        return TelephonyInfo(
            callState = read { manager.callState },
            dataActivity = telephony.dataActivity,
            dataState = telephony.dataState,
            isNetworkRoaming = telephony.isNetworkRoaming(),
            networkId = telephony.getNetworkOperator(),
            networkIdSim = telephony.getSimOperator(),
            networkName = manager.networkOperatorName,
            networkNameSim = telephony.getSimOperatorName(),
            networkTypeInt = read { telephony.getNetworkType() },
            voiceNetworkTypeInt = read { telephony.voiceNetworkType },
            activeModemCount = if (deviceSdk.isAtLeastR) manager.activeModemCount else null,
            supportedModemCount = if (deviceSdk.isAtLeastR) manager.supportedModemCount else null
        )
    }

    @Suppress("DEPRECATION")
    private fun signalStrength(now: Long): SignalStrengthInfo? {
        // Null until phoneState has received a signal strength.
        val signal = phoneState.signalStrength ?: return null
        // signalStrengthTime is the snapshot time, not the time the signal reading arrived.
        return SignalStrengthInfo(
            gsmSignalStrength = signal.gsmSignalStrength,
            gsmBitErrorRate = signal.gsmBitErrorRate,
            cdmaDbm = signal.cdmaDbm,
            cdmaEcio = signal.cdmaEcio,
            evdoDbm = signal.evdoDbm,
            evdoEcio = signal.evdoEcio,
            evdoSnr = signal.evdoSnr,
            signalStrengthString = signal.toString(),
            signalStrengthTime = now
        )
    }

    @SuppressLint("NewApi")
    @Suppress("DEPRECATION")
    private fun gsm(telephony: TelephonyRepository, cells: List<CellInfo>): GsmCellInfo? {
        // The group exists only when telephony finds a GSM identity among the cells. The signal
        // may still be null, which leaves asu, dbm and level null.
        val identity = telephony.getGsmCellIdentity(cells) ?: return null
        val signal = telephony.getGsmSignalStrength(cells)
        // From Pie, MCC and MNC come from the string getters. Before Pie the int getters are used:
        // UNAVAILABLE gives null and any other value gives its decimal text. ARFCN and BSIC are
        // read only from Nougat.
        return GsmCellInfo(
            cid = identity.cid.known(),
            lac = identity.lac.known(),
            mcc = if (deviceSdk.isAtLeastPie) identity.mccString else identity.mcc.known()?.toString(),
            mnc = if (deviceSdk.isAtLeastPie) identity.mncString else identity.mnc.known()?.toString(),
            arfcn = if (deviceSdk.isAtLeastNougat) identity.arfcn.known() else null,
            bsic = if (deviceSdk.isAtLeastNougat) identity.bsic.known() else null,
            asu = signal?.asuLevel,
            dbm = signal?.dbm?.known(),
            level = signal?.level
        )
    }

    @SuppressLint("NewApi")
    @Suppress("DEPRECATION")
    private fun lte(telephony: TelephonyRepository, cells: List<CellInfo>): LteCellInfo? {
        // As in gsm: no LTE identity, no group.
        val identity = telephony.getLteCellIdentity(cells) ?: return null
        val signal = telephony.getLteSignalStrength(cells)
        // The first registered LTE cell in the list. It is used only for the connection status,
        // which is read from Pie.
        val cell = cells.firstOrNull { it is CellInfoLte && it.isRegistered }
        // RSRQ and RSSNR are read only from Oreo. Every value that can be UNAVAILABLE goes through
        // known, while asu and level are passed on as they are.
        return LteCellInfo(
            ci = identity.ci.known(),
            pci = identity.pci.known(),
            tac = identity.tac.known(),
            mcc = if (deviceSdk.isAtLeastPie) identity.mccString else identity.mcc.known()?.toString(),
            mnc = if (deviceSdk.isAtLeastPie) identity.mncString else identity.mnc.known()?.toString(),
            earfcn = if (deviceSdk.isAtLeastNougat) identity.earfcn.known() else null,
            asu = signal?.asuLevel,
            rsrq = if (deviceSdk.isAtLeastOreo) signal?.rsrq?.known() else null,
            rssnr = if (deviceSdk.isAtLeastOreo) signal?.rssnr?.known() else null,
            dbm = signal?.dbm?.known(),
            level = signal?.level,
            timingAdvance = signal?.timingAdvance?.known(),
            ciConnectionStatus = if (deviceSdk.isAtLeastPie) cell?.cellConnectionStatus else null
        )
    }

    private fun cdma(telephony: TelephonyRepository, cells: List<CellInfo>): CdmaCellInfo? {
        // No version gates here. All CDMA and EVDO values go through known except asu and the two
        // levels.
        val identity = telephony.getCdmaCellIdentity(cells) ?: return null
        val signal = telephony.getCdmaSignalStrength(cells)
        return CdmaCellInfo(
            bsid = identity.basestationId.known(),
            sysId = identity.systemId.known(),
            netId = identity.networkId.known(),
            lat = identity.latitude.known(),
            lng = identity.longitude.known(),
            asu = signal?.asuLevel,
            dbm = signal?.cdmaDbm?.known(),
            ecio = signal?.cdmaEcio?.known(),
            level = signal?.cdmaLevel,
            evdoDbm = signal?.evdoDbm?.known(),
            evdoEcio = signal?.evdoEcio?.known(),
            evdoLevel = signal?.evdoLevel,
            evdoSnr = signal?.evdoSnr?.known()
        )
    }

    @SuppressLint("NewApi")
    @Suppress("DEPRECATION")
    private fun wcdma(telephony: TelephonyRepository, cells: List<CellInfo>): WcdmaCellInfo? {
        val identity = telephony.getWcdmaCellIdentity(cells) ?: return null
        val signal = telephony.getWcdmaSignalStrength(cells)
        // Same shape as gsm. PSC is always read and UARFCN only from Nougat.
        return WcdmaCellInfo(
            cid = identity.cid.known(),
            lac = identity.lac.known(),
            mcc = if (deviceSdk.isAtLeastPie) identity.mccString else identity.mcc.known()?.toString(),
            mnc = if (deviceSdk.isAtLeastPie) identity.mncString else identity.mnc.known()?.toString(),
            psc = identity.psc.known(),
            uarfcn = if (deviceSdk.isAtLeastNougat) identity.uarfcn.known() else null,
            asu = signal?.asuLevel,
            dbm = signal?.dbm?.known(),
            level = signal?.level
        )
    }

    @SuppressLint("NewApi")
    private fun simCarrier(telephony: TelephonyRepository): SimCarrierInfo? {
        val manager = telephony.telephonyManager ?: return null
        // Carrier ids need Pie, and the specific carrier id and name need Q. Below Pie, or without
        // a TelephonyManager, the group is null.
        if (!deviceSdk.isAtLeastPie) {
            return null
        }
        return SimCarrierInfo(
            carrierId = manager.simCarrierId,
            carrierName = manager.simCarrierIdName?.toString(),
            specificCarrierId = if (deviceSdk.isAtLeastQ) manager.simSpecificCarrierId else null,
            specificCarrierName = if (deviceSdk.isAtLeastQ) manager.simSpecificCarrierIdName?.toString() else null
        )
    }

    /**
     * CellInfo.UNAVAILABLE (Integer.MAX_VALUE) marks a value the cell does not report.
     */
    private fun Int.known(): Int? = takeIf { it != CellInfo.UNAVAILABLE }
}
