package com.elsavik.link.fleet

import java.util.Calendar
import java.util.TimeZone

/** Lookback windows, each with a display label. */
enum class PhotoRange(val label: String, private val hours: Int, private val days: Int) {
    /**
     * Order matters: wider() steps to the next entry.
     */
    LAST_HOUR("Last hour", 1, 0),
    TODAY("Today", 0, 1),
    THREE_DAYS("3 days", 0, 3),
    WEEK("7 days", 0, 7),
    MONTH("30 days", 0, 30),
    ALL("All", 0, 0);

    /** Lower bound in epoch ms, or null for [ALL]. */
    fun from(now: Long, zone: TimeZone): Long? = when {
        hours > 0 -> now - hours * 3_600_000L
        days > 0 -> Calendar.getInstance(zone).apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            // Days include today: TODAY starts at local midnight, THREE_DAYS at midnight two days
            // earlier.
            add(Calendar.DAY_OF_MONTH, -(days - 1))
        }.timeInMillis
        else -> null
    }

    /** The next-wider window (null when already ALL). */
    fun wider(): PhotoRange? = entries.getOrNull(ordinal + 1)
}
