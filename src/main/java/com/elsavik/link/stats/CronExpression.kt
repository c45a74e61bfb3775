package com.elsavik.link.stats

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Calendar
import java.util.SortedSet
import java.util.TimeZone

/**
 * A five-field cron schedule (`m h dom mon dow`) as the boxes' crontabs write it: `*`, numbers,
 * ranges `a-b`, lists `a,b`, and steps `/n` after `*` or after a range. In the day-of-week field
 * 0 and 7 are both Sunday. As in cron, when both day fields are restricted a day matching either
 * one fires; when one of them starts with `*`, both must match.
 *
 * Times are epoch milliseconds read in the zone given: the schedule fires at every instant whose
 * local time matches, so a time skipped by a daylight-saving change does not fire and a repeated
 * one fires twice. A `dayStart` names the local day it falls in.
 */
class CronExpression private constructor(
    private val minutes: SortedSet<Int>,
    private val hours: SortedSet<Int>,
    private val days: SortedSet<Int>,
    private val months: SortedSet<Int>,
    /** 0 = Sunday … 6 = Saturday. */
    private val weekdays: SortedSet<Int>,
    /** Whether the day-of-month field starts with `*`, which is how cron tells it is unrestricted. */
    private val anyDay: Boolean,
    private val anyWeekday: Boolean,
) {

    /** Firings from [fromMs] to [toMs], both included. */
    fun occurrencesBetween(fromMs: Long, toMs: Long, zone: TimeZone): Int {
        val id = zone.toZoneId()
        var count = 0
        var date = dateOf(fromMs, id)
        val last = dateOf(toMs, id)
        while (!date.isAfter(last)) {
            count += firingsOn(date, id).count { it in fromMs..toMs }
            date = date.plusDays(1)
        }
        return count
    }

    /** Firings on the local day of [dayStart]. */
    fun occurrencesPerDay(dayStart: Long, zone: TimeZone): Int =
        firingsOn(dateOf(dayStart, zone.toZoneId()), zone.toZoneId()).size

    /** Firings on the local day of [dayStart], per local hour (24 slots). */
    fun occurrencesPerHour(dayStart: Long, zone: TimeZone): IntArray {
        val id = zone.toZoneId()
        val perHour = IntArray(24)
        for (at in firingsOn(dateOf(dayStart, id), id)) perHour[Instant.ofEpochMilli(at).atZone(id).hour]++
        return perHour
    }

    /** The minutes of the local day of [dayStart] (hour × 60 + minute) at which it fires, in order. */
    fun firingMinutes(dayStart: Long, zone: TimeZone): List<Int> {
        val id = zone.toZoneId()
        return firingsOn(dateOf(dayStart, id), id)
            .map { Instant.ofEpochMilli(it).atZone(id).let { t -> t.hour * 60 + t.minute } }
            .distinct()
    }

    /** The first firing strictly after [now], or null when none comes within [SEARCH_DAYS]. */
    fun next(now: Long, zone: TimeZone): Long? {
        val id = zone.toZoneId()
        var date = dateOf(now, id)
        repeat(SEARCH_DAYS) {
            firingsOn(date, id).firstOrNull { it > now }?.let { return it }
            date = date.plusDays(1)
        }
        return null
    }

    /** The last firing at or before [now], or null when none came within [SEARCH_DAYS]. */
    fun previous(now: Long, zone: TimeZone): Long? {
        val id = zone.toZoneId()
        var date = dateOf(now, id)
        repeat(SEARCH_DAYS) {
            firingsOn(date, id).lastOrNull { it <= now }?.let { return it }
            date = date.minusDays(1)
        }
        return null
    }

    /** Whether the minute [c] shows, in its own zone, is one the schedule fires at. */
    fun matches(c: Calendar): Boolean =
        c.get(Calendar.MINUTE) in minutes && c.get(Calendar.HOUR_OF_DAY) in hours &&
            dayMatches(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_WEEK) - 1)

    /**
     * The schedule in a few words, e.g. "daily at 03:30", "Mon–Fri at 07:00, 19:00" or
     * "every 15 min, 06:00–20:59, Sat, Sun".
     */
    fun describe(): String {
        val dayText = listOfNotNull(
            if (days.size < 31) "day " + spell(days.toList()) { "$it" } else null,
            if (weekdays.size < 7) spell(weekdays.map { (it + 6) % 7 }.sorted()) { DAY_NAMES[(it + 1) % 7] } else null,
        ).joinToString(if (anyDay || anyWeekday) " and " else " or ").ifEmpty { null }
        val monthText = if (months.size < 12) "in " + spell(months.toList()) { MONTH_NAMES[it - 1] } else null
        // A few set times are listed as clock times; anything denser reads as a rate over hours.
        if (minutes.size == 1 && runs(hours.toList()).all { it.first == it.last } ||
            hours.size == 1 && minutes.size <= 4
        ) {
            val times = hours.flatMap { h -> minutes.map { m -> "%02d:%02d".format(h, m) } }
            return listOfNotNull(dayText ?: "daily", monthText).joinToString(" ") + " at " + times.joinToString(", ")
        }
        val step = 60 / minutes.size
        val rate = when {
            minutes.size == 60 -> "every minute"
            minutes.size > 1 && 60 % minutes.size == 0 && minutes.withIndex().all { (i, m) -> m == minutes.first() + i * step } ->
                "every $step min" + if (minutes.first() > 0) " from :%02d".format(minutes.first()) else ""
            else -> "every hour at " + minutes.joinToString(", ") { ":%02d".format(it) }
        }
        val span = if (hours.size < 24) runs(hours.toList()).joinToString(", ") { "%02d:00–%02d:59".format(it.first, it.last) } else null
        return listOfNotNull(rate, span, dayText, monthText).joinToString(", ")
    }

    private fun dayMatches(dom: Int, month: Int, dow: Int): Boolean {
        if (month !in months) return false
        val onDay = dom in days
        val onWeekday = dow in weekdays
        return if (anyDay || anyWeekday) onDay && onWeekday else onDay || onWeekday
    }

    /** The instants of [date] in [zone] at which it fires, in order. */
    private fun firingsOn(date: LocalDate, zone: ZoneId): List<Long> {
        if (!dayMatches(date.dayOfMonth, date.monthValue, date.dayOfWeek.value % 7)) return emptyList()
        val rules = zone.rules
        // A local time in a spring-forward gap has no valid offset; one in the autumn overlap has two.
        return hours.flatMap { h ->
            minutes.flatMap { m ->
                val local = date.atTime(h, m)
                rules.getValidOffsets(local).map { local.toInstant(it).toEpochMilli() }
            }
        }.sorted()
    }

    companion object {
        /** How far next and previous look: eight years, the longest wait for a 29 February. */
        private const val SEARCH_DAYS = 8 * 366

        private val DAY_NAMES = listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")
        private val MONTH_NAMES =
            listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

        /** The schedule in [expr], or null when it is not five valid fields. */
        fun parse(expr: String): CronExpression? {
            val f = expr.trim().split(Regex("\\s+"))
            if (f.size != 5) return null
            return CronExpression(
                field(f[0], 0, 59) ?: return null,
                field(f[1], 0, 23) ?: return null,
                field(f[2], 1, 31) ?: return null,
                field(f[3], 1, 12) ?: return null,
                // 7 folds onto Sunday, so "5-7" gives Friday, Saturday and Sunday.
                field(f[4], 0, 7)?.map { it % 7 }?.toSortedSet() ?: return null,
                f[2].startsWith("*"),
                f[4].startsWith("*"),
            )
        }

        fun isValid(expr: String): Boolean = parse(expr) != null

        /** The values one field lists within [min]..[max], or null for anything else. */
        private fun field(text: String, min: Int, max: Int): SortedSet<Int>? {
            fun number(s: String) = s.takeIf { it.isNotEmpty() && it.all(Char::isDigit) }?.toIntOrNull()
            val values = sortedSetOf<Int>()
            for (part in text.split(',')) {
                val range = part.substringBefore('/')
                val step = if ('/' in part) number(part.substringAfter('/'))?.takeIf { it > 0 } ?: return null else 1
                val (from, to) = when {
                    range == "*" -> min to max
                    '-' in range -> (number(range.substringBefore('-')) ?: return null) to
                        (number(range.substringAfter('-')) ?: return null)
                    // A step needs `*` or a range before it.
                    '/' in part -> return null
                    else -> (number(range) ?: return null).let { it to it }
                }
                if (from < min || to > max || from > to) return null
                values += from..to step step
            }
            return values
        }

        private fun dateOf(ms: Long, zone: ZoneId): LocalDate = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()

        /** Sorted values split into runs of consecutive ones. */
        private fun runs(values: List<Int>): List<IntRange> {
            val out = mutableListOf<IntRange>()
            for (v in values) {
                if (out.isNotEmpty() && out.last().last == v - 1) out[out.size - 1] = out.last().first..v
                else out += v..v
            }
            return out
        }

        /** Runs of three or more read "a–b"; shorter ones are listed, e.g. "Mon–Fri" or "Sat, Sun". */
        private fun spell(values: List<Int>, name: (Int) -> String): String =
            runs(values).joinToString(", ") { r ->
                if (r.last - r.first >= 2) "${name(r.first)}–${name(r.last)}" else r.joinToString(", ") { name(it) }
            }
    }
}
