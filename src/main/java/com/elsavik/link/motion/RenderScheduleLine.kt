package com.elsavik.link.motion

import org.json.JSONArray

// Text of the schedule line at the given index.
private fun scheduleLine(lines: JSONArray): (Int) -> CharSequence = { i -> lines.getString(i) }
