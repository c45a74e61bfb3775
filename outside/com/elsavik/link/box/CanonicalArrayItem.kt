package com.elsavik.link.box

import org.json.JSONArray

/** One canonical item of a JSONArray, by index. Holds the array. */
private class CanonicalArrayItem(private val value: Any) : (Int) -> CharSequence {
    /**
     * Each item goes back through canonical, and items keep their array order.
     */
    override fun invoke(i: Int): CharSequence = BoxConfClient.canonical((value as JSONArray).opt(i))
}
