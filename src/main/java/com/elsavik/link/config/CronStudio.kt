package com.elsavik.link.config

import java.util.Calendar
import java.util.TimeZone

/**
 * What the Planner draws, derived only from the crontab text it is given.
 */
object CronStudio {

    /** Distinct shades for lines; past this the colours repeat. */
    const val PALETTE_SIZE = 8

    /** What the day grid understands: an interval that divides the hour evenly. */
    data class Rhythm(val perHour: Int, val offset: Int)

    /** Occurrence counts per hour that the grid can draw as an even interval. */
    val PER_HOUR = listOf(1, 2, 3, 4, 5, 6, 10, 12, 15, 20, 30, 60)

    /**
     * The crontab lines the Planner shows: parsed, non-technical jobs, labelled
     * "D" for motion switches and "L" for everything else.
     */
    fun managed(crontab: List<String>): List<Line> {
        var photos = 0
        var switches = 0
        var shown = 0
        return crontab.mapIndexedNotNull { at, raw ->
            val job = Crontab.parseLine(raw) ?: return@mapIndexedNotNull null
            if (job.technical) return@mapIndexedNotNull null
            val index = shown++
            val label = if (job.isMotionSwitch()) "D${++switches}" else "L${++photos}"
            Line(index, job, label, index % PALETTE_SIZE, at)
        }
    }

    /** Day coverage for a month: totals plus the count for every single day. */
    data class Month(val days: Int, val asked: Int, val duplicates: Int, val emptyDays: Int, val perDayCounts: IntArray = IntArray(0)) {
        /**
         * A month with no days averages 0 rather than dividing by zero.
         */
        val perDay: Double get() = if (days == 0) 0.0 else asked.toDouble() / days
    }

    fun month(lines: List<Line>, monthStart: Long, zone: TimeZone): Month {
        val probe = Calendar.getInstance(zone).apply { timeInMillis = monthStart }
        // This gives 28 to 31 days for the month containing monthStart.
        val days = probe.getActualMaximum(Calendar.DAY_OF_MONTH)
        val counts = IntArray(days)
        var asked = 0
        var duplicates = 0
        var empty = 0
        for (offset in 0 until days) {
            val day = daysAfter(monthStart, offset, zone)
            val count = perDay(lines, day, zone)
            counts[offset] = count
            asked += count
            duplicates += duplicatesPerDay(lines, day, zone)
            if (count == 0) empty++
        }
        return Month(days, asked, duplicates, empty, counts)
    }

    /**
     * The local midnight [days] days after the midnight [start]. The days are added through
     * Calendar, so every start stays at local midnight across a daylight-saving change.
     */
    fun daysAfter(start: Long, days: Int, zone: TimeZone): Long = Calendar.getInstance(zone).apply {
        timeInMillis = start
        add(Calendar.DAY_OF_MONTH, days)
    }.timeInMillis

    fun monthStart(at: Long, zone: TimeZone) =
        Calendar.getInstance(zone).apply {
            timeInMillis = at
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

    /** Photos per hour for each of the seven days starting at [weekStart]. */
    fun week(lines: List<Line>, weekStart: Long, zone: TimeZone): Array<IntArray> =
        Array(7) { day ->
            val dayStart = daysAfter(weekStart, day, zone)
            val hours = IntArray(24)
            for (line in lines.filter { it.job.isCapture() }) {
                val shots = line.job.shotsPerRun
                line.job.occurrencesPerHour(dayStart, zone).forEachIndexed { hour, count -> hours[hour] += count * shots }
            }
            hours
        }

    /** The capture lines that take photos in one hour of one day, with their photo counts. */
    fun inCell(lines: List<Line>, dayStart: Long, hour: Int, zone: TimeZone): List<Pair<Line, Int>> =
        lines.filter { it.job.isCapture() }
            .map { it to it.job.occurrencesPerHour(dayStart, zone)[hour] * it.job.shotsPerRun }
            .filter { it.second > 0 }

    /** First minute of the day at which each pair of enabled capture lines fire together. */
    fun clashes(lines: List<Line>, dayStart: Long, zone: TimeZone): List<Clash> {
        // Clashes and duplicates consider only enabled lines. perDay, week and inCell count
        // disabled capture lines too.
        val capture = lines.filter { it.job.isCapture() && it.job.enabled }
        val minutes = capture.associateWith { minutesOf(it.job, dayStart, zone) }
        val found = mutableListOf<Clash>()
        for (i in capture.indices) {
            for (j in i + 1 until capture.size) {
                val a = capture[i]
                val b = capture[j]
                // This finds the earliest shared minute. Pairs that never meet are skipped, and
                // each unordered pair is tried once.
                val minute = (minutes.getValue(a) intersect minutes.getValue(b)).minOrNull() ?: continue
                found += Clash(meeting(a.job, b.job), minute, a.index, b.index)
            }
        }
        // sortedBy is stable, so clashes at the same minute keep their pair order.
        return found.sortedBy { it.minuteOfDay }
    }

    /** Same photo settings and post: duplicate; same settings only: overlap; otherwise telescope. */
    fun meeting(a: CronJob, b: CronJob): Meeting {
        // Lines that differ only in post count as OVERLAP rather than DUPLICATE.
        val same = a.family == b.family && a.camera == b.camera && a.size == b.size && a.shotsPerRun == b.shotsPerRun
        return if (same && a.post == b.post) Meeting.DUPLICATE else if (same) Meeting.OVERLAP else Meeting.TELESCOPE
    }

    data class Clash(
        val kind: Meeting,
        /** Minute of day, to the minute. */
        val minuteOfDay: Int,
        /** Which two lines share the minute — positions in [managed], not labels. */
        val first: Int,
        val second: Int,
    ) {
        val at: String get() = "%02d:%02d".format(minuteOfDay / 60, minuteOfDay % 60)
    }

    /** How two lines firing in the same minute relate to each other. */
    enum class Meeting { DUPLICATE, OVERLAP, TELESCOPE }

    /** One arming window: an on switch line paired with its off line. */
    data class Arming(
        val label: String,
        val on: Line?,
        val off: Line?,
        val onAt: Int?,
        val offAt: Int?,
        val days: Set<Int>,
        /** The off line runs on other days than the on line implies. */
        val daysDiffer: Boolean = false,
        /** On and off disagree about enabled. */
        val mixedState: Boolean = false,
    ) {
        /**
         * A window counts as enabled when either half is enabled.
         */
        val enabled: Boolean get() = on?.job?.enabled == true || off?.job?.enabled == true

        /** One of the two lines is missing. */
        val orphan: Boolean get() = on == null || off == null

        /** Whole hours the window covers; empty when it cannot be read or the days differ. */
        fun armedHours(): Set<Int> =
            if (daysDiffer || unreadable) emptySet()
            else if (!orphan) CronStudio.armedHours(from, to)
            // A lone on line counts as armed from its hour to the end of the day.
            else if (onAt != null) (0..23).filter { it * 60 + 59 >= onAt }.toSet()
            else emptySet()

        /**
         * From 22:00 (1320) to 06:00 (360): (360 - 1320 + 1440) % 1440 = 480 minutes. Equal ends
         * give 0.
         */
        val armedPerDay: Int get() = (to - from + 1440) % 1440

        /** A present half without a readable minute, or no readable days. */
        val unreadable: Boolean get() = (on != null && onAt == null) || (off != null && offAt == null) || days.isEmpty()

        /** A missing end is taken to be twelve hours from the other one. */
        val from: Int get() = onAt ?: (((offAt ?: 0) + 720) % 1440)
        /**
         * An on line at 08:00 (480) with no off line ends at 20:00 (1200).
         */
        val to: Int get() = offAt ?: (((onAt ?: 0) + 720) % 1440)
    }

    /**
     * Pairs each on switch line with the nearest following off line on the same
     * days (or the next days), then hands leftover off lines to unpaired ons;
     * remaining off lines become orphan windows.
     */
    fun armings(lines: List<Line>): List<Arming> {
        fun daysOfLine(line: Line): Set<Int> {
            val fields = line.job.schedule.split(" ")
            // Fields are split on single spaces. A schedule with fewer than five fields counts as
            // every day.
            return daysOf(fields.getOrElse(4) { "*" })
        }

        // This counts minutes forward from the on to the off, wrapping at midnight. For example,
        // on 22:00 and off 06:00 gives 480. An unreadable minute counts as 0.
        fun ahead(on: Line, off: Line): Int =
            ((firstMinute(off.job) ?: 0) - (firstMinute(on.job) ?: 0) + 1440) % 1440

        val switches = lines.filter { it.job.isMotionSwitch() }
        // Lines for which motionSwitch gives neither true nor false end up in neither list and in
        // no window.
        val ons = switches.filter { Crontab.motionSwitch(it.job.command) == true }
            .sortedBy { firstMinute(it.job) ?: 0 }
        val offs = switches.filter { Crontab.motionSwitch(it.job.command) == false }
            .sortedBy { firstMinute(it.job) ?: 0 }
            .toMutableList()

        val pairs = mutableListOf<Pair<Line, Line?>>()
        for (on in ons) {
            val days = daysOfLine(on)
            val nextDays = days.map { (it + 1) % 7 }.toSet()
            // Only off lines on the same days, or on the days shifted by one for an off after
            // midnight, are candidates. Ons are taken in first-minute order, so an earlier on gets
            // first pick, and removing the chosen off keeps each off in one window only.
            val off = offs.filter { daysOfLine(it) == days || daysOfLine(it) == nextDays }
                .minByOrNull { ahead(on, it) }
            if (off != null) offs.remove(off)
            pairs += on to off
        }
        // This second pass ignores days. Any resulting mismatch is reported through daysDiffer.
        for (i in pairs.indices) {
            if (pairs[i].second == null && offs.isNotEmpty()) {
                val off = offs.minByOrNull { ahead(pairs[i].first, it) }
                if (off != null) {
                    offs.remove(off)
                    pairs[i] = pairs[i].first to off
                }
            }
        }

        val paired = pairs.map { (on, off) ->
            val onAt = firstMinute(on.job)
            val offAt = off?.let { firstMinute(it.job) }
            val days = daysOfLine(on)
            // An off before the on in the day belongs to the following day.
            val offDays = if (offAt != null && onAt != null && offAt < onAt) days.map { (it + 1) % 7 }.toSet() else days
            // daysDiffer is also set whenever a paired half has no readable minute.
            Arming(
                "", on, off, onAt, offAt, days,
                daysDiffer = off != null && (daysOfLine(off) != offDays || onAt == null || offAt == null),
                mixedState = off != null && on.job.enabled != off.job.enabled,
            )
        }
        // Off lines left over take their days from themselves. Because onAt is null, such a window
        // starts twelve hours before the off.
        val orphans = offs.map { Arming("", null, it, null, firstMinute(it.job), daysOfLine(it)) }
        // Paired windows are numbered first, then orphans, in that order.
        return (paired + orphans).mapIndexed { i, arming -> arming.copy(label = "W${i + 1}") }
    }

    /** Minute of day of a schedule whose minute and hour fields are plain numbers, else null. */
    internal fun firstMinute(job: CronJob): Int? {
        val fields = job.schedule.split(" ")
        val minute = fields.getOrNull(0)?.takeIf { it.all { c -> c.isDigit() } }?.toIntOrNull() ?: return null
        val hour = fields.getOrNull(1)?.takeIf { it.all { c -> c.isDigit() } }?.toIntOrNull() ?: return null
        return if (minute in 0..59 && hour in 0..23) hour * 60 + minute else null
    }

    /**
     * The hours a window from [from] to [to] (minutes of day) touches; a window
     * that wraps past midnight covers both ends of the day.
     */
    fun armedHours(from: Int, to: Int): Set<Int> =
        if (from == to) emptySet() else (0..23).filter { h ->
            val lo = h * 60
            val hi = lo + 60
            // For a wrapped window from 22:00 (1320) to 06:00 (360), hour 23 passes on from < hi
            // and hour 5 passes on to > lo. Hour 6 fails both, so an end exactly on the hour adds
            // no hour.
            if (to > from) from < hi && to > lo else from < hi || to > lo
        }.toSet()

    data class Line(
        val index: Int,
        val job: CronJob,
        val label: String,
        val colorIndex: Int,
        /** Position in the crontab. */
        val at: Int,
    )

    // ── Maths ──

    fun perDay(lines: List<Line>, dayStart: Long, zone: TimeZone): Int =
        lines.filter { it.job.isCapture() }
            .sumOf { it.job.occurrencesPerDay(dayStart, zone) * it.job.shotsPerRun }

    /**
     * Photos taken beyond the first whenever lines with identical settings fire
     * in the same minute, counting every surplus shot.
     */
    fun duplicatesPerDay(lines: List<Line>, dayStart: Long, zone: TimeZone): Int =
        lines.filter { it.job.isCapture() && it.job.enabled }
            .groupBy { signature(it.job) }
            .values
            .sumOf { group ->
                val volley = group.first().job.shotsPerRun
                val meetings = mutableMapOf<Int, Int>()
                for (line in group) for (minute in minutesOf(line.job, dayStart, zone))
                    meetings[minute] = (meetings[minute] ?: 0) + 1
                // A minute where k lines of one group fire adds (k - 1) × volley. For example,
                // three lines of two shots each at 08:00 add 4. Using the first line's volley is
                // sound because shotsPerRun is part of the signature.
                meetings.values.sumOf { (it - 1) * volley }
            }

    /**
     * The signature includes post, unlike the "same" test in meeting. Only DUPLICATE-kind meetings
     * are therefore counted as surplus photos.
     */
    private fun signature(job: CronJob) = listOf(job.family, job.camera, job.size, job.post, "${job.shotsPerRun}")

    /**
     * Every minute of the day a line fires, found by matching the cron
     * expression against each minute of the hours in which it fires at all.
     */
    fun minutesOf(job: CronJob, dayStart: Long, zone: TimeZone): Set<Int> {
        val expression = job.expression ?: return emptySet()
        val hours = job.occurrencesPerHour(dayStart, zone)
        // This skips the 1440 expression matches for a line that never fires that day.
        if (hours.none { it != 0 }) return emptySet()

        val minutes = mutableSetOf<Int>()
        val calendar = Calendar.getInstance(zone)
        for (hour in 0 until 24) {
            if (hours[hour] == 0) continue
            for (minute in 0 until 60) {
                calendar.apply {
                    // The calendar is reset to dayStart before each minute so that setting the
                    // hour and minute always lands on that day.
                    timeInMillis = dayStart
                    set(Calendar.HOUR_OF_DAY, hour)
                    set(Calendar.MINUTE, minute)
                }
                if (expression.matches(calendar)) minutes += hour * 60 + minute
            }
        }
        return minutes
    }

    /**
     * The minute field, if it is an evenly spaced list the day grid can draw;
     * null for anything else.
     */
    fun rhythm(minuteField: String): Rhythm? {
        val field = minuteField.trim()
        if (field == "*") return Rhythm(60, 0)   // every minute: sixty occurrences each hour
        // A non-numeric entry returns null from rhythm itself.
        val minutes = field.split(",").map { it.toIntOrNull() ?: return null }.sorted()
        if (minutes.isEmpty() || minutes.any { it !in 0..59 }) return null
        // The count must be one the grid can draw, meaning one that divides 60.
        if (minutes.size !in PER_HOUR) return null
        // Only an evenly spaced list starting at its first minute is a rhythm.
        val step = 60 / minutes.size
        // "5,20,35,50" has four minutes, a step of 15 and matches 5 + i×15, so it gives Rhythm(4,
        // 5). "0,10,30" expects 0,20,40 and "0,0" expects 0,30, so both give null.
        if (minutes != minutes.indices.map { minutes.first() + it * step }) return null
        return Rhythm(minutes.size, minutes.first())
    }

    /** Every minute the grid writes for this rhythm, ready to paste back into cron. */
    fun minutes(rhythm: Rhythm): List<Int> {
        val step = 60 / rhythm.perHour
        // Taking offset % step keeps every minute within 0..59. For example, Rhythm(4, 50) gives
        // step 15 and start 5, so the minutes are 5,20,35,50.
        return List(rhythm.perHour) { rhythm.offset % step + it * step }
    }

    /** One cron row, assembled from the grid's minutes, hours and days. */
    fun schedule(
        minutes: Collection<Int>,
        hours: Collection<Int>,
        days: Set<Int>,
        dom: String = "*",
        /** When given, [minutes] is ignored and this field is written verbatim. */
        verbatimMinutes: String? = null,
    ): String {
        // An empty minute list is written as "*", which means every minute.
        val m = verbatimMinutes ?: minutes.distinct().sorted().joinToString(",").ifBlank { "*" }
        // Both seven days and no days are written as "*".
        val d = if (days.size < 7 && days.isNotEmpty()) days.sorted().joinToString(",") else "*"
        return "$m ${hourField(hours)} $dom * $d"
    }

    /**
     * The schedule with every listed minute moved one minute later (wrapping
     * 59→0). Null unless the schedule has five fields and its minute field is a
     * plain list of minutes.
     */
    fun shiftMinutes(schedule: String): String? {
        val fields = schedule.trim().split(Regex("\\s+"))
        if (fields.size != 5) return null
        val minutes = fields[0].split(",").map { it.toIntOrNull() ?: return null }
        if (minutes.any { it !in 0..59 }) return null
        // For example, "0,59" becomes "1,0" and is sorted to "0,1". The output is rejoined with
        // single spaces.
        val shifted = minutes.map { (it + 1) % 60 }.distinct().sorted().joinToString(",")
        return (listOf(shifted) + fields.drop(1)).joinToString(" ")
    }

    /** Adjacent hours read as a run, anything else as a list cron accepts. */
    fun hourField(hours: Collection<Int>): String {
        val sorted = hours.distinct().sorted()
        if (sorted.isEmpty()) return "*"
        if (sorted.size == 1) return sorted.first().toString()
        // [8,9,10] gives "8-10", while [8,10] gives "8,10".
        return if (sorted.zipWithNext().all { (a, b) -> b == a + 1 })
            "${sorted.first()}-${sorted.last()}" else sorted.joinToString(",")
    }

    /**
     * Which days a day-of-week field means, in the 0=Sunday cron uses (7 is
     * also Sunday). Empty for anything it cannot parse.
     */
    fun daysOf(dayField: String): Set<Int> {
        val field = dayField.trim()
        if (field == "*") return (0..6).toSet()
        return buildSet {
            for (part in field.split(",")) {
                val token = part.trim()
                if ("-" in token) {
                    val from = token.substringBefore('-').toIntOrNull() ?: return emptySet()
                    val to = token.substringAfter('-').toIntOrNull() ?: return emptySet()
                    // 7 folds to Sunday, so "5-7" gives {5, 6, 0}. Descending ranges and step
                    // syntax give an empty set.
                    if (from !in 0..7 || to !in 0..7 || to < from) return emptySet()
                    for (day in from..to) add(day % 7)
                } else {
                    (token.toIntOrNull() ?: return emptySet()).also { if (it !in 0..7) return emptySet() }.also { add(it % 7) }
                }
            }
        }
    }

    /** Which hours an hour field means; empty for anything it cannot parse. */
    fun hoursOf(hourField: String): Set<Int> {
        val field = hourField.trim()
        if (field == "*") return (0..23).toSet()
        return buildSet {
            for (part in field.split(",")) {
                if ("-" in part) {
                    val from = part.substringBefore('-').toIntOrNull() ?: return emptySet()
                    val to = part.substringAfter('-').toIntOrNull() ?: return emptySet()
                    if (from !in 0..23 || to !in 0..23 || to < from) return emptySet()
                    addAll(from..to)
                } else {
                    (part.toIntOrNull() ?: return emptySet()).also { if (it !in 0..23) return emptySet() }.also { add(it) }
                }
            }
        }
    }

    /**
     * Calendar.DAY_OF_WEEK runs 1=Sunday to 7=Saturday, so (day + 5) % 7 is the number of days
     * since Monday: Monday 2 gives 0 and Sunday 1 gives 6.
     */
    fun weekStart(at: Long, zone: TimeZone) = Calendar.getInstance(zone).apply {
        timeInMillis = at
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        // Back to the Monday of this week.
        add(Calendar.DAY_OF_YEAR, -((get(Calendar.DAY_OF_WEEK) + 5) % 7))
    }.timeInMillis
}
