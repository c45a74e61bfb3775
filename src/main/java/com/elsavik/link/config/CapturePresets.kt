/*
 * Turns a capture builder into JSON and back: load reads a family's stored string and passes it to
 * decode, and save writes encode's output under the builder's family key. decode and encode need
 * no Context, so they can run without SharedPreferences.
 */
package com.elsavik.link.config

import android.content.Context
import android.content.SharedPreferences

import com.elsavik.link.util.AppLog

import org.json.JSONObject

/**
 * Persists each capture builder's last-used form ([CaptureBuilder]) per command family in one
 * SharedPreferences file, as JSON so optional fields round-trip. Keys are bare family names and
 * the stored shape carries a `"v"` schema version; `"post"` is only read from version 2 on.
 * Unreadable entries fall back to the family's defaults.
 */
object CapturePresets {
    private const val PREFS = "capture_presets"

    fun load(ctx: Context, family: String): CaptureBuilder {
        // A missing key yields a fresh CaptureBuilder(family) without a log line. Only a stored
        // but corrupt entry reaches decode's logged fallback.
        val raw = prefs(ctx).getString(family, null) ?: return CaptureBuilder(family)
        return decode(family, raw)
    }

    fun decode(family: String, raw: String): CaptureBuilder =
        try {
            val o = JSONObject(raw)
            // An absent or unknown mode becomes "auto". For example, a stored "night" that is not
            // in EXPO_MODES decodes as "auto", so any stored iso and shutter are then dropped.
            val mode = o.optString("expoMode", "auto").let { if (it in CommandVocabulary.EXPO_MODES) it else null } ?: "auto"
            val manual = mode == "manual"
            CaptureBuilder(
                family = family,
                camera = o.optString("camera", "default"),
                size = o.optString("size", "default"),
                expoMode = mode,
                // ev and isoMax only apply outside manual exposure; iso and shutter only in manual.
                ev = if (manual) null else o.optString("ev").takeIf { it.isNotBlank() }?.toDoubleOrNull(),
                isoMax = o.optInt("isoMax", 0).takeIf { it > 0 && !manual },
                iso = o.optInt("iso", 0).takeIf { it > 0 && manual },
                shutter = o.optString("shutter").takeIf { it.isNotBlank() && manual },
                whiteBalance = o.optString("whiteBalance", "auto").let { if (it in CommandVocabulary.WHITE_BALANCE) it else "auto" },
                count = o.optInt("count", 0).takeIf { it > 0 },
                interval = o.optString("interval").takeIf { it.isNotBlank() },
                spread = o.optString("spread").takeIf { it.isNotBlank() },
                before = o.optInt("before", 0).takeIf { it > 0 },
                duration = o.optString("duration").takeIf { it.isNotBlank() },
                framerate = o.optInt("framerate", 0).takeIf { it > 0 },
                codec = o.optString("codec", "default").let { if (it in CommandVocabulary.VIDEO_CODECS) it else "default" },
                post = if (o.optInt("v", 1) >= 2) o.optString("post", "send") else "send",
            )
        } catch (_: Exception) {
            // Any exception, such as malformed JSON thrown by JSONObject(raw), discards the whole
            // entry, including fields that were readable.
            AppLog.w("Command", "capture preset for $family unreadable, using defaults")
            CaptureBuilder(family)
        }

    fun save(ctx: Context, b: CaptureBuilder) = prefs(ctx).edit().putString(b.family, encode(b).toString()).apply()

    /**
     * Always writes v 2 so that decode honours post. Null fields are left out, so decode treats
     * them as absent. ev is stored as a string to match decode's optString parse. Fields outside
     * the mode's set are still written and are then dropped on decode, so iso saved under "auto"
     * reads back null.
     */
    fun encode(b: CaptureBuilder): JSONObject =
        JSONObject().put("v", 2).put("camera", b.camera).put("size", b.size).put("expoMode", b.expoMode)
            .put("whiteBalance", b.whiteBalance)
            .put("post", b.post).put("codec", b.codec).also { o ->
                b.ev?.let { o.put("ev", it.toString()) }
                b.isoMax?.let { o.put("isoMax", it) }
                b.iso?.let { o.put("iso", it) }
                b.shutter?.let { o.put("shutter", it) }
                b.count?.let { o.put("count", it) }
                b.interval?.let { o.put("interval", it) }
                b.spread?.let { o.put("spread", it) }
                b.before?.let { o.put("before", it) }
                b.duration?.let { o.put("duration", it) }
                b.framerate?.let { o.put("framerate", it) }
            }

    /**
     * One private file holds every family, each under its own key.
     */
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
