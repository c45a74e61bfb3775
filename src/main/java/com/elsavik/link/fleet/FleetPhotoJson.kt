package com.elsavik.link.fleet

import org.json.JSONArray
import org.json.JSONObject

/** Thin JSON codec for [FleetPhoto]. */
object FleetPhotoJson {
    /**
     * Null fields are written as JSONObject.NULL so the key stays in the output. Putting a plain
     * null would drop the key.
     */
    fun encode(p: FleetPhoto): JSONObject = JSONObject()
        .put("hash", p.hash)
        .put("deviceId", p.deviceId)
        .put("takenAt", p.takenAt)
        .put("width", p.width)
        .put("height", p.height)
        .put("siteName", p.siteName ?: JSONObject.NULL)
        .put("eventType", p.eventType ?: JSONObject.NULL)
        .put("originEvent", p.originEvent ?: JSONObject.NULL)

    /**
     * A missing or mistyped hash, deviceId or takenAt fails the whole photo and returns null.
     * Width and height fall back to 0.
     */
    fun decode(o: JSONObject): FleetPhoto? = runCatching {
        FleetPhoto(
            hash = o.getString("hash"),
            deviceId = o.getInt("deviceId"),
            takenAt = o.getLong("takenAt"),
            width = o.optInt("width"),
            height = o.optInt("height"),
            siteName = text(o, "siteName"),
            eventType = text(o, "eventType"),
            originEvent = text(o, "originEvent"),
        )
    }.getOrNull()

    /** The photos as one JSON array string. */
    fun encodeList(photos: List<FleetPhoto>): String =
        JSONArray(photos.map { encode(it) }).toString()

    /**
     * Decodes a JSON array of photos, skipping any entry that does not parse;
     * null or invalid text gives an empty list.
     */
    fun decodeList(text: String?): List<FleetPhoto> = runCatching {
        // Null text throws here, and getOrDefault turns that into an empty list.
        val array = JSONArray(text!!)
        buildList {
            for (i in 0 until array.length()) {
                // Entries that are not objects, or that fail decode, are skipped without stopping
                // the rest.
                array.optJSONObject(i)?.let { decode(it) }?.let(::add)
            }
        }
    }.getOrDefault(emptyList())

    /** A JSON null, an absent field, a blank value or the text "null" reads as absent. */
    private fun text(o: JSONObject, key: String): String? {
        val s = o.optString(key)
        // optString gives "" for an absent key. The "null" check also catches a JSON null read as
        // text, so a real value "null" is lost too.
        return s.ifBlank { null }.takeIf { it != "null" }
    }
}
