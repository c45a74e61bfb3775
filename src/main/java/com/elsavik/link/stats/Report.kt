/*
 * Bundles one report's sections: box, connectivity, core, pwbe and hourly are required, while the
 * others may be null.
 */
package com.elsavik.link.stats

data class Report(
    val box: BoxState,
    val connectivity: Connectivity,
    val location: Location?,
    val core: CoreReport,
    val pwbe: PwBeReport,
    val activity: Activity?,
    val events: Events?,
    val reporting: Reporting?,
    val motion: MotionReport?,
    val hourly: List<HourlyEntry>,
    val vibration: Vibration? = null
)
