package app.core.sdk.data.jobs.result

/**
 * Traffic counters by transport: deltas since the last snapshot and totals since boot.
 */
data class DataTrafficInfo(
    val deltaTxBytesWifi: Long? = null,
    val deltaRxBytesWifi: Long? = null,
    val deltaTxBytesCell: Long? = null,
    val deltaRxBytesCell: Long? = null,
    val deltaInterval: Long? = null,
    val deltaTxDropsWifi: Long? = null,
    val deltaTxPacketsWifi: Long? = null,
    val deltaTxDropsCell: Long? = null,
    val deltaTxPacketsCell: Long? = null,
    val deltaRxDropsWifi: Long? = null,
    val deltaRxPacketsWifi: Long? = null,
    val deltaRxDropsCell: Long? = null,
    val deltaRxPacketsCell: Long? = null,
    val totTxDropsWifi: Long? = null,
    val totTxPacketsWifi: Long? = null,
    val totTxDropsCell: Long? = null,
    val totTxPacketsCell: Long? = null,
    val totRxDropsWifi: Long? = null,
    val totRxPacketsWifi: Long? = null,
    val totRxDropsCell: Long? = null,
    val totRxPacketsCell: Long? = null,
    val totRxBytesCell: Long? = null,
    val totRxBytesWifi: Long? = null,
    val totTxBytesCell: Long? = null,
    val totTxBytesWifi: Long? = null
)
