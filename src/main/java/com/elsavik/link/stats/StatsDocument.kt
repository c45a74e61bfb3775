package com.elsavik.link.stats

/**
 * A statistics document: the box info, its configuration, and the report itself.
 */
data class StatsDocument(
    val statsType: String,
    val previousStatsDate: Long,
    val currentStatsDate: Long,
    val info: BoxInfo,
    val configuration: BoxConfiguration,
    val report: Report,
    val carriesState: Boolean = true
) {
    /**
     * Exact, case-sensitive comparison, so "Daily" or any other statsType reads as not daily.
     */
    val isDaily: Boolean get() = statsType == "daily"

    /** How many millis old this document is, given the current clock. Long.MAX_VALUE if no timestamp. */
    fun ageMs(now: Long = System.currentTimeMillis()): Long =
        if (currentStatsDate > 0) now - currentStatsDate else Long.MAX_VALUE
}
