package com.elsavik.link.box

import kotlin.text.Regex

/**
 * Parses Android `logcat -v threadtime` lines and filters a buffer by
 * severity + source. Pure — no Android dependency.
 *
 * threadtime shape, with an optional date prefix:
 *   07:28:35.001  1234  5678 I SmsSendService: dispatch  sms s1
 *   2026-07-03 07:28:35.001  1234  5678 E DeviceRouter: connect failed
 */
object LogLine {

    /** Android priority letters that appear in threadtime dumps. */
    enum class Level(val letter: Char, val severity: Int) {
        /**
         * Filtering compares severity, so this order sets the threshold order. 'F' has no entry of
         * its own and ranks with ERROR.
         */
        TRACE('V', 0), DEBUG('D', 1), INFO('I', 2), WARN('W', 3), ERROR('E', 4), CRITICAL('A', 5);

        companion object {
            /** Unknown letters rank as INFO. */
            fun of(letter: Char): Level = when (letter) {
                'V' -> TRACE
                'D' -> DEBUG
                'I' -> INFO
                'W' -> WARN
                'E', 'F' -> ERROR
                'A' -> CRITICAL
                else -> INFO
            }
        }
    }

    data class Parsed(
        val date: String?,        // "2026-07-03" — null when the line has no date
        val time: String,         // "07:28:35.001"
        val level: Level,
        val component: String,    // "SmsSendService" — what the filter groups by
        val message: String,
    ) {
        /** Leading fields without the bulky pid/tid columns: "07:28:35.001  SmsSendService". */
        val head: String
            get() = "$time  $component"
    }

    // optional "YYYY-MM-DD " date, then time, pids, level, tag, message
    private val PATTERN = Regex(
        """^(\d{4}-\d{2}-\d{2}\s+)?(\d{2}:\d{2}:\d{2}(?:\.\d+)?)\s+\d+\s+\d+\s+([VDIWEFA])\s+([A-Za-z0-9_.\-]+)\s*:\s?(.*)$"""
    )

    /** Null for lines that aren't log records (the "--------- beginning of …"
     *  separator, wrapped continuations, an empty trailing line). */
    fun parse(line: String): Parsed? {
        // trimEnd strips the trailing \r of a CRLF dump and any trailing spaces, which would
        // otherwise land in the message.
        val m = PATTERN.find(line.trimEnd()) ?: return null
        return Parsed(
            date = m.groupValues[1].trim().ifBlank { null },
            time = m.groupValues[2],
            level = Level.of(m.groupValues[3].first()),
            component = m.groupValues[4],
            message = m.groupValues[5],
        )
    }

    /** Distinct sources in first-seen order — the filter's source menu. */
    fun components(text: String): List<String> {
        val seen = LinkedHashSet<String>()
        // Duplicates are ignored, and the set keeps first-seen order.
        for (line in text.lineSequence()) parse(line)?.let { seen.add(it.component) }
        return seen.toList()
    }

    /**
     * The lines worth showing. Unparseable lines (separators, wraps) follow
     * the decision made for the record above them. Lines before any
     * record are dropped.
     */
    fun filter(text: String, minimum: Level = Level.TRACE, component: String? = null): String {
        // With no filtering the text comes back untouched, leading lines and line endings
        // included. Filtered output always ends each kept line with '\n'.
        if (minimum == Level.TRACE && component == null) return text
        val out = StringBuilder()
        var carry = false     // nothing parsed yet → hide whatever leads
        for (line in text.lineSequence()) {
            val parsed = parse(line)
            // An unparseable line keeps the previous decision, so wrapped lines stay with their
            // record. A trailing empty line is kept whenever the last record is.
            carry = if (parsed != null) {
                parsed.level.severity >= minimum.severity &&
                    (component == null || parsed.component == component)
            } else carry
            if (carry) out.append(line).append('\n')
        }
        return out.toString()
    }
}
