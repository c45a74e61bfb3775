package com.elsavik.link.box.ui

import kotlin.comparisons.compareValues

class DaysTextComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = run {
            // This maps 1 to 0 and 0 to 6, so value 0 sorts last.
            fun key(dow: Int) = (dow + 6) % 7   // Monday first
            // Elements that are not Int throw ClassCastException.
            compareValues(key(a as Int), key(b as Int))
        }
}
