package com.elsavik.link.fleet

import android.content.Context
import android.content.SharedPreferences
import com.elsavik.link.util.AppLog
import org.json.JSONArray
import org.json.JSONObject

/**
 * The list of boxes this phone follows, kept in shared preferences.
 *
 * Each entry caches display labels ([site], [imei]); they are refreshed by [updateCache].
 */
object FollowedBoxes {
    private const val PREFS = "followed_boxes"
    private const val K_LIST = "boxes"
    private const val LOG = "Fleet"

    /** A box the technician follows. */
    data class Entry(val id: Int, val site: String?, val imei: String?) {
        val tNumber: String get() = "T-$id"
    }

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** All followed boxes, in follow order. */
    fun all(ctx: Context): List<Entry> {
        // No stored list yet means nothing is followed.
        val raw = prefs(ctx).getString(K_LIST, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                Entry(
                    id = o.getInt("id"),
                    site = o.optString("site").ifBlank { null },
                    imei = o.optString("imei").ifBlank { null },
                )
            }
        } catch (e: Exception) {
            AppLog.w(LOG, "followed list unreadable, starting empty: ${e.javaClass.simpleName}")
            emptyList()
        }
    }

    /** The followed ids, in follow order. */
    fun ids(ctx: Context): List<Int> = all(ctx).map { it.id }

    fun isFollowed(ctx: Context, id: Int): Boolean = all(ctx).any { it.id == id }

    /** Adds a box (upsert: re-following a box refreshes its labels). */
    fun follow(ctx: Context, entry: Entry) {
        // Dropping the old entry before appending keeps ids unique, and it moves a re-followed box
        // to the end of follow order.
        val list = all(ctx).filterNot { it.id == entry.id } + entry
        save(ctx, list)
        AppLog.i(LOG, "following ${entry.tNumber}${entry.site?.let { " ($it)" } ?: ""} — ${list.size} box(es)")
    }

    fun unfollow(ctx: Context, id: Int) {
        save(ctx, all(ctx).filterNot { it.id == id })
        AppLog.i(LOG, "no longer following T-$id")
    }

    /**
     * Refreshes the cached labels from a fresh query result. Boxes that are not followed are
     * ignored, followed ones are kept.
     */
    fun updateCache(ctx: Context, boxes: List<FleetBox>) {
        val byId = boxes.associateBy { it.id }
        val list = all(ctx).map { e ->
            val live = byId[e.id] ?: return@map e
            // A null field in the fresh result keeps the cached label instead of clearing it.
            e.copy(site = live.siteName ?: e.site, imei = live.imei ?: e.imei)
        }
        save(ctx, list)
    }

    private fun save(ctx: Context, list: List<Entry>) {
        val arr = JSONArray()
        // A null label is stored as "", and all() reads a blank label back as null, so null
        // survives the round trip.
        list.forEach { arr.put(JSONObject().put("id", it.id).put("site", it.site ?: "").put("imei", it.imei ?: "")) }
        prefs(ctx).edit().putString(K_LIST, arr.toString()).apply()
    }
}
