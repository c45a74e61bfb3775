package com.elsavik.link.config

import android.content.Context
import android.content.SharedPreferences

/**
 * The saved capture defaults for each Box, one [CaptureBuilder] per (Box, family), kept in SharedPreferences.
 */
object BoxCaptureDefaults {

    /** Reads one family's default for one Box. */
    fun interface Source {
        fun defaults(family: String): CaptureBuilder
    }

    /** A [Source] for [deviceId], over whatever is saved for it. */
    fun source(ctx: Context, deviceId: Int): Source = Source { family -> load(ctx, deviceId, family) }

    /** Always null: nothing is built from configuration values. */
    @Suppress("UNUSED_PARAMETER")
    fun fromConfiguration(values: Map<String, String>, family: String): CaptureBuilder? = null

    /** The saved default for [family], or the preset default when nothing is saved for this Box. */
    fun load(ctx: Context, deviceId: Int, family: String): CaptureBuilder =
        prefs(ctx).getString(key(deviceId, family), null)
            ?.let { CapturePresets.decode(family, it) }
            ?: CapturePresets.load(ctx, family)

    /** True when there are saved defaults for [family], as distinct from falling back to the preset. */
    fun has(ctx: Context, deviceId: Int, family: String): Boolean =
        prefs(ctx).contains(key(deviceId, family))

    /**
     * Stored under the builder's own family, so a later save for the same Box and family replaces
     * it. apply() writes in the background.
     */
    fun save(ctx: Context, deviceId: Int, b: CaptureBuilder) {
        prefs(ctx).edit().putString(key(deviceId, b.family), CapturePresets.encode(b).toString()).apply()
    }

    /**
     * Once removed, has returns false and load falls back to the preset for this family.
     */
    fun clear(ctx: Context, deviceId: Int, family: String) {
        prefs(ctx).edit().remove(key(deviceId, family)).apply()
    }

    /**
     * Box 7 with family "burst" gives the key "7:burst", so each Box keeps one default per family.
     */
    private fun key(deviceId: Int, family: String) = "$deviceId:$family"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("box_capture_defaults", Context.MODE_PRIVATE)
}
