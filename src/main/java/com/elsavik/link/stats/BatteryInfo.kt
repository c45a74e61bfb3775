/*
 * Nullable battery record with id, nominal capacity in mAh, nominal voltage, chemistry and
 * reception date as text.
 */
package com.elsavik.link.stats

data class BatteryInfo(
    val id: String?,
    val nominalCapacityMah: Int?,
    val nominalVoltage: Double?,
    val chemistry: String?,
    val receptionDate: String?
)
