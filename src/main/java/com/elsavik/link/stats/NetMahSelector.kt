/*
 * Gives net mAh from the pwbe currents as a Double, or null when the currents or the value are
 * missing.
 */
package com.elsavik.link.stats

private val NetMahSelector: (StatsDocument) -> Double? =
    { d -> d.report.pwbe.currents?.netMah?.toDouble() }
