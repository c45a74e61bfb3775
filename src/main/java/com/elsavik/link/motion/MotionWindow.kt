package com.elsavik.link.motion

/** An on-window that switches motion on and off at a time of day on a set of weekdays. */
data class MotionWindow(
    /** Days the window is on: a non-empty subset of 0..6. */
    val days: Set<Int>,
    /** On at this minute-of-day (0..1439). */
    val startMinute: Int,
    /** Off at this minute-of-day. `< startMinute` spans midnight. */
    val endMinute: Int,
) {
    init {
        require(days.isNotEmpty() && days.all { it in 0..6 } &&
            startMinute in 0..1439 && endMinute in 0..1439 &&
            startMinute != endMinute)
    }

    companion object {
        /** "HH:mm" → minutes. */
        fun parseTime(text: String): Int {
            // The pattern alone keeps the result within 0..1439, e.g. "23:59" gives 1439.
            require(text.matches(Regex("([01][0-9]|2[0-3]):[0-5][0-9]"))) { "Expected HH:mm" }
            return text.substringBefore(':').toInt() * 60 + text.substringAfter(':').toInt()
        }
    }

    /** The two cron lines (minute hour day month dow command) that switch motion on and off.
     *  A wrapping window (ends before it starts) opens on each picked day and closes on
     *  the following day. */
    fun cronLines(): List<String> {
        // A window that wraps midnight switches off a day later: 22:00–06:00 on day 6 gives "0 22
        // * * 6" and "0 6 * * 0".
        val offDays = if (endMinute < startMinute) days.map { (it + 1) % 7 }.toSet() else days
        fun line(minuteOfDay: Int, ds: Set<Int>, verb: String): String {
            val dow = if (ds.size == 7) "*" else ds.sorted().joinToString(",")
            // Minute-of-day 1410 gives minute 30 and hour 23; all seven days collapse to "*".
            return "${minuteOfDay % 60} ${minuteOfDay / 60} * * $dow motion $verb"
        }
        return listOf(line(startMinute, days, "on"), line(endMinute, offDays, "off"))
    }
}
