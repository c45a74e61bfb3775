package com.elsavik.link.stats

/** Channel statuses, data usage and radio details of the box. */
data class Connectivity(
    val commandRx: String?,
    val statusTx: String?,
    val dataTx: String?,
    val dataUsageCellularMb: Double?,
    val dataUsageWifiMb: Double?,
    val dataUsageTotalMb: Double?,
    val cellular: Cellular?,
    val wifi: Wifi?
)
