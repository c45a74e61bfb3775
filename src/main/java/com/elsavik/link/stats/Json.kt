package com.elsavik.link.stats

import org.json.JSONObject

// Readers for the stats and conf files: a missing key or a JSON null gives null, and so does a
// value of the wrong kind (text where a number is due, 2.5 where a whole number is due); 0 and
// false stay values.

internal fun JSONObject.optStringOrNull(name: String): String? =
    if (isNull(name)) null else optString(name)

internal fun JSONObject.optIntOrNull(name: String): Int? =
    optLongOrNull(name)?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt()

internal fun JSONObject.optLongOrNull(name: String): Long? = when (val v = opt(name)) {
    is Int, is Long -> (v as Number).toLong()
    is Number -> v.toDouble().takeIf { it % 1.0 == 0.0 }?.toLong()
    is String -> v.trim().toLongOrNull()
    else -> null
}

internal fun JSONObject.optDoubleOrNull(name: String): Double? = when (val v = opt(name)) {
    is Number -> v.toDouble()
    is String -> v.trim().toDoubleOrNull()
    else -> null
}

internal fun JSONObject.optBooleanOrNull(name: String): Boolean? = when (val v = opt(name)) {
    is Boolean -> v
    is String -> v.trim().lowercase().toBooleanStrictOrNull()
    else -> null
}
