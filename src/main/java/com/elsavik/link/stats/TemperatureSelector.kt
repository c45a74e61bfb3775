/*
 * Reads temperatureC from the pwbe environment, or null when no environment data is reported.
 */
package com.elsavik.link.stats

private val TemperatureSelector: (StatsDocument) -> Double? = { d -> d.report.pwbe.environment?.temperatureC }
