package com.elsavik.link.fleet

import android.content.Context
import android.content.SharedPreferences
import com.elsavik.link.util.AppLog
import org.json.JSONArray
import org.json.JSONObject

/**
 * The technician's local shelf.
 *
 * Two kinds of box live here, kept deliberately apart:
 *  - **Starred** — flagged deliberately. Never pruned.
 *  - **Recent** — opened and not starred. Kept for [RECENT_DAYS].
 *
 * Every removal is logged.
 */
object KnownBoxes {

    private const val PREFS = "followed_boxes"
    private const val K_LIST = "boxes"
    const val RECENT_DAYS = 7
    /**
     * 7 × 86,400,000 = 604,800,000 ms.
     */
    private const val RECENT_MS = RECENT_DAYS * 24L * 60L * 60L * 1000L
    private const val LOG = "Fleet"

    data class Entry(
        val id: Int,
        val site: String?,
        val imei: String?,
        /** true = flagged, false = simply recently opened. Flags are never pruned. */
        val flagged: Boolean = false,
        /** When it was opened — what the 7-day window is measured from. */
        val openedAt: Long = 0,
    ) {
        val tNumber: String get() = "T-$id"
    }

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** All boxes on the shelf — flagged ones and recent ones. Unflagged ones past their
     *  window are dropped (and the drop is logged) before anything is returned. */
    fun all(ctx: Context): List<Entry> = prune(ctx, read(ctx))

    /** Flagged boxes. */
    fun flagged(ctx: Context): List<Entry> = all(ctx).filter { it.flagged }

    /** Recently opened, not flagged. */
    fun recent(ctx: Context): List<Entry> = all(ctx).filter { !it.flagged }.sortedByDescending { it.openedAt }

    fun ids(ctx: Context): List<Int> = (flagged(ctx) + recent(ctx)).map { it.id }

    /**
     * Reads without pruning, so this and entry() can still see an unflagged box that all() would
     * drop.
     */
    fun isFlagged(ctx: Context, id: Int): Boolean = read(ctx).any { it.id == id && it.flagged }

    fun entry(ctx: Context, id: Int): Entry? = read(ctx).firstOrNull { it.id == id }

    /** Record that a box was opened. An unflagged box starts or restarts the 7-day window;
     *  a flagged box stays flagged and simply has its details refreshed. */
    fun touch(ctx: Context, id: Int, site: String? = null, imei: String? = null) {
        val list = read(ctx)
        val existing = list.firstOrNull { it.id == id }
        // An existing entry keeps its flag. A new one starts unflagged. A null argument keeps the
        // stored site/IMEI.
        val updated = (existing ?: Entry(id, site, imei))
            .copy(site = site ?: existing?.site, imei = imei ?: existing?.imei,
                  openedAt = System.currentTimeMillis())
        // Removing, then appending, keeps a single entry per id and moves it to the end.
        save(ctx, list.filterNot { it.id == id } + updated)
        if (existing == null) {
            AppLog.i(LOG, "T-$id opened for the first time — on the shelf for ${RECENT_DAYS} days")
        }
    }

    /** Flag or unflag a box. */
    fun setFlagged(ctx: Context, id: Int, on: Boolean, site: String? = null, imei: String? = null) {
        val list = read(ctx)
        val existing = list.firstOrNull { it.id == id }
        // A box flagged before it was ever opened still gets a clock, so unflagging it later
        // starts a 7-day window from the flag time.
        val updated = (existing ?: Entry(id, site, imei, openedAt = System.currentTimeMillis()))
            .copy(site = site ?: existing?.site, imei = imei ?: existing?.imei, flagged = on)
        save(ctx, list.filterNot { it.id == id } + updated)
        val verb = if (on) "starred" else "unstarred"
        // Counted from the list before the save: the other flagged boxes, plus this one if it is
        // being flagged. With 3 others flagged and on = true, this logs 4.
        val total = list.count { it.flagged && it.id != id } + if (on) 1 else 0
        AppLog.i(LOG, "T-$id $verb — $total starred box(es)")
    }

    /** Drop one box by hand. */
    fun forget(ctx: Context, id: Int) {
        save(ctx, read(ctx).filterNot { it.id == id })
        AppLog.i(LOG, "T-$id removed from this phone")
    }

    /** Refresh cached site/IMEI from the given boxes without disturbing flags or clocks. */
    fun updateCache(ctx: Context, boxes: List<FleetBox>) {
        val byId = boxes.associateBy { it.id }
        val current = read(ctx)
        val list = current.map { e ->
            byId[e.id]?.let { fb -> e.copy(site = fb.siteName ?: e.site, imei = fb.imei ?: e.imei) } ?: e
        }
        // Data-class equality means nothing is written when no cached field changed.
        if (list != current) save(ctx, list)
    }

    fun clear(ctx: Context) = prefs(ctx).edit().remove(K_LIST).apply()

    private fun read(ctx: Context): List<Entry> {
        val raw = prefs(ctx).getString(K_LIST, null) ?: return emptyList()
        return try {
            parse(raw)
        } catch (e: Exception) {
            // Any parse failure returns an empty shelf, and the next save writes over the stored
            // list, so its old entries are lost for good.
            AppLog.w(LOG, "box shelf unreadable, starting empty: ${e.javaClass.simpleName}")
            emptyList()
        }
    }

    internal fun parse(raw: String): List<Entry> {
        val arr = JSONArray(raw)
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Missing or blank site/IMEI become null. A missing openedAt reads as 0, so an
            // unflagged entry without it is dropped on the next prune.
            Entry(
                id = o.getInt("id"),
                site = o.optString("site").takeIf { it.isNotBlank() },
                imei = o.optString("imei").takeIf { it.isNotBlank() },
                flagged = o.optBoolean("flagged", !o.has("flagged")), // an entry without the key counts as flagged
                openedAt = o.optLong("openedAt", 0),
            )
        }
    }

    /** Drop unflagged boxes whose window has lapsed. Flags are never touched. */
    internal fun prune(list: List<Entry>, now: Long = System.currentTimeMillis()): List<Entry> =
        list.filter { it.flagged || now - it.openedAt < RECENT_MS }

    /**
     * Writes back only when something was dropped.
     */
    private fun prune(ctx: Context, list: List<Entry>): List<Entry> {
        val kept = prune(list)
        if (kept.size != list.size) {
            val gone = list - kept.toSet()
            AppLog.i(LOG, "${gone.size} box(es) left the shelf after ${RECENT_DAYS} days: " +
                gone.joinToString { it.tNumber })
            save(ctx, kept)
        }
        return kept
    }

    private fun save(ctx: Context, list: List<Entry>) {
        // Missing site/IMEI are written as "" and read back as null.
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject()
                .put("id", it.id).put("site", it.site ?: "").put("imei", it.imei ?: "")
                .put("flagged", it.flagged).put("openedAt", it.openedAt))
        }
        prefs(ctx).edit().putString(K_LIST, arr.toString()).apply()
    }
}
