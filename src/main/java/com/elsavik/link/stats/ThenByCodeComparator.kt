/*
 * Wraps another finding comparator and settles its ties by ascending code.
 */
package com.elsavik.link.stats

import java.util.Comparator

private class ThenByCodeComparator<T>(private val previous: Comparator<BoxHealth.Finding>) : Comparator<BoxHealth.Finding> {
    override fun compare(a: BoxHealth.Finding, b: BoxHealth.Finding): Int {
        val previousCompare = previous.compare(a, b)
        // When the wrapped comparator returns 0, for example for two findings of the same
        // severity, the codes decide the order.
        return if (previousCompare != 0) previousCompare else compareValues(a.code, b.code)
    }
}
