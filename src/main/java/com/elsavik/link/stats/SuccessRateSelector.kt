/*
 * Gives the activity success rate as a Double, or null when activity or rate is missing.
 */
package com.elsavik.link.stats

private val SuccessRateSelector: (StatsDocument) -> Double? =
    { d -> d.report.activity?.successRate?.toDouble() }
