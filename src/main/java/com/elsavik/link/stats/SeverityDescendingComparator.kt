/*
 * Puts findings with a higher severity ordinal first, so the severity constants declared later
 * lead.
 */
package com.elsavik.link.stats

import java.util.Comparator

private class SeverityDescendingComparator<T> : Comparator<BoxHealth.Finding> {
    override fun compare(a: BoxHealth.Finding, b: BoxHealth.Finding) = compareValues(b.severity.ordinal, a.severity.ordinal)
}
