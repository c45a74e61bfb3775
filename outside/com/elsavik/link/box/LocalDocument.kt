package com.elsavik.link.box

import com.elsavik.link.boxlink.BoxApi
import com.elsavik.link.config.Crontab
import com.elsavik.link.stats.ConfDocument
import com.elsavik.link.stats.ConfParser
import org.json.JSONArray
import org.json.JSONObject

/** The link's own settings and crontab as a [ConfDocument]. */
internal suspend fun localDocument(api: BoxApi): ConfDocument {
    // Missing or non-object values become an empty object, so the document always carries a values
    // member.
    val values = api.config().optJSONObject("values") ?: JSONObject()
    // A failed crontab read falls back to an empty crontab.
    val entries = runCatching { Crontab.fromLocalTasks(api.tasks()) }.getOrDefault(emptyList())
    val conf = JSONObject()
        .put("confVersion", 1)
        .put("cause", "local link")
        .put("configuration", JSONObject().put("values", values))
        .put("crontab", JSONArray(entries.map { it.line }))
    // The conf is wrapped under a conf member before it is parsed.
    val json = JSONObject().put("conf", conf).toString()
    return ConfParser.parse(json, "local", System.currentTimeMillis())
}
