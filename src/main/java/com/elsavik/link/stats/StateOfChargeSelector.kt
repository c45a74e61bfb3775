/*
 * Reads the state-of-charge percent from pwbe, or null when no state of charge is reported.
 */
package com.elsavik.link.stats

private val StateOfChargeSelector: (StatsDocument) -> Double? = { d -> d.report.pwbe.stateOfCharge?.percent }
