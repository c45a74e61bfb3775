/*
 * Sorts stats documents in ascending natural order of currentStatsDate.
 */
package com.elsavik.link.stats

import java.util.Comparator

private class CurrentStatsDateComparator<T> : Comparator<StatsDocument> {
    override fun compare(a: StatsDocument, b: StatsDocument) = compareValues(a.currentStatsDate, b.currentStatsDate)
}
