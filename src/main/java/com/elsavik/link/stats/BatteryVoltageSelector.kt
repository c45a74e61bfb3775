/*
 * Reads the battery voltage from a stats document's pwbe report, or null when none is reported.
 */
package com.elsavik.link.stats

private val BatteryVoltageSelector: (StatsDocument) -> Double? = { d -> d.report.pwbe.batteryVoltage }
