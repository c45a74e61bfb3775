package com.elsavik.link.config

import com.elsavik.link.stats.CronExpression
import java.util.Calendar
import java.util.TimeZone

/**
 * Resolves the enabled on/off cron pairs ([isMotionSwitch]) into the concrete set of
 * **arming windows**, the times each week the motion sensor is on. These are pure functions
 * of a reference time and zone. [describe] turns the windows into readable summary lines.
 */
object MotionSchedule {

    /**
     * One contiguous armed span within a week, as minute-of-day [startMinute, endMinute) on
     * [day] (0 = Sunday … 6 = Saturday). Spans crossing midnight are emitted as separate
     * per-day segments.
     */
    data class Window(val day: Int, val startMinute: Int, val endMinute: Int) {
        val minutes: Int get() = endMinute - startMinute
    }

    private const val DAY = 1440
    private const val WEEK = 7 * DAY
    private val DAY_NAMES = listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")

    /** The enabled switch jobs. */
    fun switches(jobs: List<CronJob>): List<CronJob> =
        jobs.filter { it.enabled && it.isMotionSwitch() }

    /**
     * Arming windows for the Sunday-00:00-local week containing [refMs], from each switch's
     * firing minutes. Sequencing is by firing time: an "on" starts a window; the next "off"
     * closes it. The schedule repeats weekly, so the week's last firing decides the state at
     * Sunday 00:00, and a window still open at the end of the week runs to the week's end.
     * Tie-break: "off" sorts before "on" at the same minute. Output is a list of per-day
     * segments in chronological (day, minute) order.
     */
    fun windows(jobs: List<CronJob>, refMs: Long, zone: TimeZone): List<Window> {
        val switches = switches(jobs)
        if (switches.isEmpty()) return emptyList()
        // (minute-of-week, isOn); false (off) sorts before true (on) at the same minute.
        val firings = mutableListOf<Pair<Int, Boolean>>()
        val weekStart = weekStart(refMs, zone)
        for (d in 0 until 7) {
            val dayStart = weekStart.timeInMillis
            for (sw in switches) {
                // Switches whose command is not a recognized motion switch contribute no firings.
                val on = Crontab.motionSwitch(sw.command) ?: continue
                sw.expression?.firingMinutes(dayStart, zone)?.forEach { m ->
                    firings.add(d * DAY + m.toInt() to on)
                }
            }
            // Calendar day arithmetic keeps each day's start at local midnight even when a DST
            // change makes the day longer or shorter than 24 hours.
            weekStart.add(Calendar.DAY_OF_MONTH, 1)
        }
        if (firings.isEmpty()) return emptyList()
        // Ordering "off" before "on" at the same minute means an on/off pair sharing a minute
        // leaves the sensor armed instead of closing a window just opened.
        firings.sortWith(compareBy({ it.first }, { it.second })) // off (false) before on (true) at same min

        // Week wrap: the week's last firing decides the state at Sunday 00:00.
        var open = firings.last().second
        // The week's last firing decides the state at Sunday 00:00. If it was "on", the window
        // opens at minute 0 and closes at the first "off". For example, on Fri 23:00 and off Mon
        // 07:00 yield Sun 00:00–Mon 07:00 plus Fri 23:00 to the week's end.
        var openStart = if (open) 0 else -1
        val out = mutableListOf<Window>()
        fun closeWindow(endMinuteOfWeek: Int) {
            // Nothing is open, or the span is empty, so no segment is emitted.
            if (openStart < 0 || endMinuteOfWeek <= openStart) {
                openStart = -1
                return
            }
            var s = openStart
            // Split at each midnight into per-day segments. For example, 2820 → 3300 (Mon 23:00 →
            // Tue 07:00) becomes Window(1, 1380, 1440) and Window(2, 0, 420).
            while (s < endMinuteOfWeek) {
                val day = s / DAY
                val dayEnd = minOf(endMinuteOfWeek, (day + 1) * DAY)
                out.add(Window(day, s - day * DAY, dayEnd - day * DAY))
                s = dayEnd
            }
            openStart = -1
        }
        for ((t, on) in firings) {
            if (on && !open) { openStart = t; open = true }
            else if (!on && open) { closeWindow(t); open = false }
        }
        if (open) closeWindow(WEEK) // open through the rest of the week
        return out
    }

    /**
     * Whether the motion sensor is armed at [nowMs] per the enabled switches, or null when no
     * switches exist.
     */
    fun armedAt(jobs: List<CronJob>, nowMs: Long, zone: TimeZone): Boolean? {
        if (switches(jobs).isEmpty()) return null
        val cal = Calendar.getInstance(zone).apply { timeInMillis = nowMs }
        // Converts Calendar's Sunday=1 to this file's Sunday=0.
        val day = cal.get(Calendar.DAY_OF_WEEK) - 1
        val minute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        return windows(jobs, nowMs, zone).any { it.day == day && minute >= it.startMinute && minute < it.endMinute }
    }

    /** Total armed minutes across [windows]. */
    fun armedMinutesPerWeek(windows: List<Window>): Int = windows.sumOf { it.minutes }

    /**
     * Human lines for a window list, e.g. "Mon–Fri 07:00 → 23:00", "Sat, Sun all day".
     * Days with the same hours join into contiguous day-of-week ranges; a midnight-crossing
     * window renders as one span, e.g. "Fri 23:00 → 07:00 (next day)". Output is ordered
     * Monday first.
     */
    fun describe(windows: List<Window>): List<String> {
        if (windows.isEmpty()) return emptyList()
        val byDay = windows.groupBy { it.day }

        // Stitch a window that crosses midnight back into one span: a segment ending exactly
        // at 24:00 whose successor (next calendar day, wrapping Sat→Sun) starts at 00:00.
        // Stitched spans keep the first segment's day and flag that the end is on the next day.
        data class Span(val day: Int, val start: Int, val end: Int, val overnight: Boolean)
        val spans = mutableListOf<Span>()
        val absorbed = mutableSetOf<Window>()
        // Walking Monday first means a Saturday segment can still stitch to Sunday, but a Sunday
        // segment never stitches into a Monday one already emitted.
        for (w in windows.sortedWith(compareBy({ mondayIndex(it.day) }, { it.startMinute }))) {
            if (w in absorbed) continue
            absorbed.add(w)
            if (w.endMinute == DAY) {
                val nextStart = byDay[(w.day + 1) % 7].orEmpty()
                    .firstOrNull { it.startMinute == 0 && it !in absorbed }
                // A segment followed by a full day is not stitched; the full day stays a whole day.
                if (nextStart != null && nextStart.endMinute != DAY) {
                    absorbed.add(nextStart)
                    spans.add(Span(w.day, w.startMinute, nextStart.endMinute, true))
                    continue
                }
            }
            spans.add(Span(w.day, w.startMinute, w.endMinute, false))
        }

        return spans
            .groupBy { Triple(it.start, it.end, it.overnight) }
            .entries.sortedWith(compareBy({ mondayIndex(it.value.first().day) }, { it.key.first }))
            .map { (key, segs) ->
                val (s, e, overnight) = key
                // The days sharing these hours, without repeats.
                val daysKey = segs.map { it.day }.distinct()
                // A full, unstitched midnight-to-midnight day reads as "all day".
                val hours = if (s == 0 && e == DAY && !overnight) "all day"
                    else "${clock(s)} → ${clock(e)}" + if (overnight) " (next day)" else ""
                "${dayRange(daysKey)} $hours"
            }
    }

    /**
     * The % 24 makes an end of 1440 print as 00:00.
     */
    private fun clock(minute: Int): String =
        "%02d:%02d".format((minute / 60) % 24, minute % 60)

    /** Monday-first week order (Mon=0 … Sun=6) for chronological per-week sorting. */
    private fun mondayIndex(day: Int) = (day + 6) % 7

    /** Contiguous day-of-week ranges in chronological (Mon→Sun) order. */
    fun dayRange(days: List<Int>): String {
        val sorted = days.map { mondayIndex(it) }.distinct().sorted()
        if (sorted.size == 7) return "every day" // the whole week collapses from 7 names
        val ranges = mutableListOf<Pair<Int, Int>>()
        for (d in sorted) {
            // Days join only when adjacent in Monday-first order, so Sun never joins to a
            // following Mon.
            if (ranges.isNotEmpty() && ranges.last().second == d - 1) {
                ranges[ranges.size - 1] = ranges.last().first to d
            } else {
                ranges.add(d to d)
            }
        }
        return ranges.joinToString(", ") { (a, b) ->
            val name = DAY_NAMES[(a + 1) % 7]
            val endName = DAY_NAMES[(b + 1) % 7]
            when (a) {
                // A two-day run reads "Sat, Sun" rather than "Sat–Sun".
                b -> name
                else -> "$name" + if (b == a + 1) ", $endName" else "–$endName"
            }
        }
    }

    /** The Sunday-00:00 in [zone] of the week containing [refMs]. */
    private fun weekStart(refMs: Long, zone: TimeZone): Calendar =
        Calendar.getInstance(zone).apply {
            timeInMillis = refMs
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            // DAY_OF_WEEK is 1 for Sunday, so this steps back 0–6 days.
            add(Calendar.DAY_OF_MONTH, -(get(Calendar.DAY_OF_WEEK) - 1)) // back to Sunday
        }
}
