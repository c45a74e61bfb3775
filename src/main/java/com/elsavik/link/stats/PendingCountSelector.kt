package com.elsavik.link.stats

// Falls back to the plain pending file count when no pending stock count is reported
private val PendingCountSelector: (StatsDocument) -> Double? = { d ->
    (d.report.activity?.pendingStock?.count ?: d.report.activity?.filesPending)?.toDouble()
}
