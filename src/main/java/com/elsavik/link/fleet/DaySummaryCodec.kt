package com.elsavik.link.fleet

import org.json.JSONObject

/** The stored JSON shape of a timeline day. */
object DaySummaryCodec {

    fun encode(s: PhotoLibrary.DaySummary): String = JSONObject().apply {
        put("count", s.count)
        // dayStart is not stored; decode takes it from the cache key.
        s.cover?.let { put("cover", FleetPhotoJson.encode(it)) }
    }.toString()

    /** Null when [text] cannot be parsed. */
    fun decode(dayStart: Long, text: String): PhotoLibrary.DaySummary? = runCatching {
        // A missing or non-integer count throws here, and the whole decode yields null.
        val o = JSONObject(text)
        PhotoLibrary.DaySummary(
            dayStart = dayStart,
            count = o.getInt("count"),
            cover = o.optJSONObject("cover")?.let(FleetPhotoJson::decode)
        )
    }.getOrNull()
}
