package com.elsavik.link.fleet

import android.content.Context
import android.content.SharedPreferences

import com.elsavik.link.recognition.PhotoFilter

/**
 * What the global feed shows, and what wakes the phone.
 *
 * The KIND selects which photos are shown, the BOXES scope the feed to some
 * boxes or all of them, and the NOTIFY toggle turns notifications on.
 */
object EventFilter {

    private const val PREFS = "event_filter"
    private const val K_KIND = "kind"
    private const val K_BOXES = "boxes"
    /**
     * Prefix for per-box keys, e.g. "seen_7".
     */
    private const val K_SEEN = "seen_"

    data class Settings(val kind: PhotoFilter, val boxes: Set<Int>, val notify: Boolean)

    fun get(ctx: Context): Settings {
        val p = prefs(ctx)
        return Settings(
            kind = PhotoFilter.of(p.getString(K_KIND, null)),
            // Empty means all boxes.
            boxes = (p.getStringSet(K_BOXES, emptySet()) ?: emptySet())
                .mapNotNull { it.toIntOrNull() }.toSet(),
            notify = p.getBoolean(K_NOTIFY, false)
        )
    }

    fun setKind(ctx: Context, kind: PhotoFilter) = prefs(ctx).edit().putString(K_KIND, kind.name).apply()
    fun setBoxes(ctx: Context, boxes: Set<Int>) =
        prefs(ctx).edit().putStringSet(K_BOXES, boxes.map { it.toString() }.toSet()).apply()
    fun setNotify(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean(K_NOTIFY, on).apply()

    /**
     * Which boxes this feed actually reaches.
     *
     * The stored scope is intersected with the known boxes; when nothing is
     * left (or nothing was chosen), all known boxes are followed.
     */
    fun boxes(ctx: Context): List<Int> {
        val known = KnownBoxes.flagged(ctx).map { it.id }
        val wanted = get(ctx).boxes
        // Kept in known order: known [1,2,3] with wanted {2,9} gives [2]; wanted {9} alone gives
        // [1,2,3].
        return known.filter { it in wanted }.ifEmpty { known }
    }

    /** The newest thing this install has already been told about, per box. */
    fun seen(ctx: Context, id: Int): Long? =
        prefs(ctx).getLong(K_SEEN + id, -1L).takeIf { it > 0 }

    fun setSeen(ctx: Context, id: Int, at: Long) =
        prefs(ctx).edit().putLong(K_SEEN + id, at).apply()

    /**
     * Start watching at [now], for every box the feed follows: each is marked
     * as seen up to that moment, so older activity is not reported.
     */
    fun startWatchAt(ctx: Context, now: Long) {
        val p = prefs(ctx)
        val e = p.edit()
        // Written in one edit. Boxes outside the current scope keep their old marks.
        for (b in boxes(ctx)) e.putLong(K_SEEN + b, now)
        e.apply()
    }

    /** Whether the "paused" notice has already been given. */
    fun pausedTold(ctx: Context): Boolean = prefs(ctx).getBoolean(K_PAUSED, false)
    fun setPausedTold(ctx: Context, told: Boolean) =
        prefs(ctx).edit().putBoolean(K_PAUSED, told).apply()

    private const val K_NOTIFY = "notify"
    private const val K_PAUSED = "paused_told"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
