package com.elsavik.link.stats

/**
 * Every figure may be null when not reported; netMah goes negative when discharge exceeds charge,
 * e.g. 300 charged and 500 discharged give -200.
 */
data class Currents(
    val batteryMinA: Double?,
    val batteryAvgA: Double?,
    val batteryMaxA: Double?,
    val dischargedMah: Int?,
    val chargedMah: Int?,
    val externalAvgA: Double?,
    val suppliedMah: Int?,
    val coreAvgA: Double?,
    val consumedMah: Int?,
    // Instantaneous readings; null when not reported.
    val batteryNowA: Double? = null,
    val externalNowA: Double? = null,
    val coreNowA: Double? = null,
) {
    /** mAh charged minus discharged, or null when either figure is missing. */
    val netMah: Int?
        get() = if (chargedMah != null && dischargedMah != null) chargedMah - dischargedMah else null
}
