package com.elsavik.link.box

/**
 * The position of a canonical key: keys listed in [first] come in that order;
 * every other key lands after them; `motion_zones` lands after even those.
 * Holds the key list.
 */
private class CanonicalRank(
    private val first: List<String>,
) : (String) -> Int {
    /**
     * With first = [a, b]: a → 0, b → 1, any other key → 2, motion_zones → Int.MAX_VALUE.
     */
    override fun invoke(k: String): Int = when {
        // indexOf gives the earliest slot, so a key listed twice takes its first position.
        k in first -> first.indexOf(k)
        // This check comes after first, so listing motion_zones there overrides the last place.
        k == "motion_zones" -> Int.MAX_VALUE
        else -> first.size
    }
}
