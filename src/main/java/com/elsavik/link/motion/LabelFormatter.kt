/*
 * Labels an index with the array's integer at that position plus one, so a stored 4 gives "5".
 */
package com.elsavik.link.motion

import org.json.JSONArray

/**
 * getInt throws JSONException for an out-of-range index or a non-numeric entry.
 */
private class LabelFormatter(private val array: JSONArray) : (Int) -> CharSequence {
    // Entries are shown one-based.
    override fun invoke(index: Int): CharSequence =
        (array.getInt(index) + 1).toString()
}
