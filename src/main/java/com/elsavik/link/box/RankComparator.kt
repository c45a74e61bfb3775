package com.elsavik.link.box

/** Orders map entries ascending by the [rank] of their keys. Holds the ranking function. */
private class RankComparator<T>(private val rank: (String) -> Int) : Comparator<Map.Entry<String, *>> {
    /**
     * Equal ranks compare as equal, so a stable sort keeps their input order.
     */
    override fun compare(a: Map.Entry<String, *>, b: Map.Entry<String, *>): Int =
        compareValues(rank(a.key), rank(b.key))
}
