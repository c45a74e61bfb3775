/*
 * Orders pairs by their Long first value, largest first, so pairs with a null first value sort
 * last and the second value is ignored.
 */
package com.elsavik.link.stats

import java.util.Comparator

private class AutonomyDescendingComparator<T> : Comparator<Pair<Long?, String?>> {
    override fun compare(a: Pair<Long?, String?>, b: Pair<Long?, String?>) =
        compareValues(b.first, a.first)
}
