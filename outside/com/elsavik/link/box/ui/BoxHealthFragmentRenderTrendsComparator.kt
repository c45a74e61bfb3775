package com.elsavik.link.box.ui

import com.elsavik.link.stats.StatsDocument

class BoxHealthFragmentRenderTrendsComparator : Comparator<StatsDocument> {
    /**
     * Oldest date first; compareValues sorts a null date before any other value.
     */
    override fun compare(a: StatsDocument, b: StatsDocument): Int = compareValues(a.currentStatsDate, b.currentStatsDate)
}
