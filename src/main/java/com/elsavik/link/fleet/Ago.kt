package com.elsavik.link.fleet

import android.content.Context

import com.elsavik.link.R

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Plain ages and times, e.g. "3 min ago". */
object Ago {

    fun text(ctx: Context, epochMs: Long): String = fr(ctx, epochMs)

    /** @param now  the reference time; defaults to the current time. */
    fun fr(ctx: Context, epochMs: Long, now: Long = System.currentTimeMillis()): String {
        // Zero or negative times mean no time was ever recorded.
        if (epochMs <= 0) return ctx.getString(R.string.ago_fr_never)
        // A time in the future gives a negative age and reads "just now".
        val d = now - epochMs
        return when {
            d < MINUTE -> "just now"
            // Whole units, rounded down: 119_999 ms is "1 min ago".
            d < HOUR -> "${d / MINUTE} min ago"
            d < DAY -> "${d / HOUR} h ago"
            // Anything from 24 h up to 48 h reads "1 day ago".
            d < 2 * DAY -> "1 day ago"
            // From 30 days on, the absolute date in the default time zone is shown.
            d < 30 * DAY -> "${d / DAY} days ago"
            else -> SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(Date(epochMs))
        }
    }

    /** Compact length: "8 min", "2 h", "14 h", "3 d". */
    fun frDuration(ms: Long): String = when {
        // Anything under a minute, zero included, still reads "1 min".
        ms < HOUR -> "${(ms / MINUTE).coerceAtLeast(1)} min"
        ms < DAY -> "${ms / HOUR} h"
        else -> "${ms / DAY} d"
    }

    fun clock(epochMs: Long): String =
        SimpleDateFormat("HH:mm", Locale.ENGLISH).format(Date(epochMs))

    /** "Thu 14 May · 14:32". */
    fun dateTime(epochMs: Long): String =
        SimpleDateFormat("EEE d MMM · HH:mm", Locale.ENGLISH).format(Date(epochMs))

    /**
     * The same format as [dateTime]: "Thu 14 May · 14:32".
     * A non-null [zone] shows the instant on that zone's wall clock instead of
     * the default one.
     */
    fun dateTimeFr(epochMs: Long, zone: TimeZone? = null): String {
        // A fresh formatter per call, since SimpleDateFormat is not thread-safe.
        val fmt = SimpleDateFormat("EEE d MMM · HH:mm", Locale.ENGLISH)
        // Null keeps the device's default zone.
        zone?.let { fmt.timeZone = it }
        return fmt.format(Date(epochMs))
    }

    /** A day heading, without the time. */
    fun dateFr(epochMs: Long, zone: TimeZone? = null): String {
        val fmt = SimpleDateFormat("EEEE d MMMM", Locale.ENGLISH)
        zone?.let { fmt.timeZone = it }
        return fmt.format(Date(epochMs))
    }

    /** The time of day alone, optionally in [zone]. */
    fun clockFr(epochMs: Long, zone: TimeZone? = null): String {
        val fmt = SimpleDateFormat("HH:mm", Locale.ENGLISH)
        zone?.let { fmt.timeZone = it }
        return fmt.format(Date(epochMs))
    }

    private const val MINUTE = 60_000L
    private const val HOUR = 60 * MINUTE
    /**
     * 86_400_000 ms.
     */
    private const val DAY = 24 * HOUR
}
