package com.elsavik.link.fleet

import android.content.Context
import android.content.SharedPreferences

import java.util.TimeZone

/**
 * Remembers a day's answer so the timeline can paint old data without waiting
 * on the network.
 *
 * Only closed days are kept on disk: a day is accepted only once [SETTLE_MS]
 * have passed since its end.
 */
object DaySummaryCache {

    private const val PREFS = "gallery_days"
    /** How long past a day's end before its count is believed. */
    private const val SETTLE_MS = 2 * 60 * 60 * 1_000L

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun day(ctx: Context, deviceId: Int, dayStart: Long): PhotoLibrary.DaySummary? {
        // Keyed per device and day start. A missing or unparsable entry gives null.
        val raw = prefs(ctx).getString("$deviceId/$dayStart", null) ?: return null
        return DaySummaryCodec.decode(dayStart, raw)
    }

    /** Only settled days are kept — a count that can still grow is not a fact. */
    fun remember(ctx: Context, deviceId: Int, summary: PhotoLibrary.DaySummary, now: Long, zone: TimeZone): Boolean {
        val (_, end) = PhotoLibrary.dayBounds(summary.dayStart, zone)
        // A day ending at midnight is accepted from 02:00 on. Before that, nothing is written and
        // false is returned.
        if (now < end + SETTLE_MS) return false
        prefs(ctx).edit().putString("$deviceId/${summary.dayStart}", DaySummaryCodec.encode(summary)).apply()
        return true
    }

    /**
     * Shares the file with day entries. A stored 0 or a missing entry means unknown.
     */
    fun oldest(ctx: Context, deviceId: Int): Long? =
        prefs(ctx).getLong("$deviceId/oldest", 0L).takeIf { it > 0 }

    fun rememberOldest(ctx: Context, deviceId: Int, epochMs: Long) {
        // Non-positive times are ignored, so any earlier value stays.
        if (epochMs > 0) prefs(ctx).edit().putLong("$deviceId/oldest", epochMs).apply()
    }

    /**
     * Drops every device's days and oldest marks.
     */
    fun clear(ctx: Context) { prefs(ctx).edit().clear().apply() }
}
