package com.elsavik.link.config

import com.elsavik.link.stats.CronExpression

import java.util.Locale
import java.util.TimeZone

/**
 * A view of one crontab line: its schedule, its command and whether it is
 * enabled, and for a capture the family, camera, size and post-capture word
 * read from the command.
 */
data class CronJob(
    val schedule: String,
    val command: String,
    val enabled: Boolean = true
) {
    /** The crontab line, prefixed with "# " when disabled. */
    val line: String
        get() = (if (enabled) "" else "# ") + "$schedule $command"

    /** The parsed schedule, or null when it cannot be parsed. */
    val expression: CronExpression?
        get() = CronExpression.parse(schedule)

    /** Whether [Crontab] classes the command as technical. */
    val technical: Boolean
        get() = Crontab.isTechnical(command)

    /** True when the command is a capture, whatever comes after its word. */
    fun isCapture(): Boolean = command.trim().startsWith("capture", ignoreCase = true)

    /** True when [Crontab] reads the command as a motion switch. */
    fun isMotionSwitch(): Boolean = Crontab.motionSwitch(command) != null

    /** True when the command sends the pending files. */
    fun isSending(): Boolean {
        // Lowercased so the match ignores case, as isCapture does.
        return command.trim().lowercase().startsWith("send pending")
    }

    /**
     * Split on runs of whitespace, so repeated spaces make no empty words. The list is rebuilt on
     * every access.
     */
    private val tokens: List<String>
        get() = command.trim().split(Regex("\\s+"))

    /**
     * The first family word after the capture word, lowercased, or "image"
     * when there is none; null when the command is not a capture.
     */
    val family: String?
        get() {
            if (!isCapture()) return null
            // Skips the capture word and takes the first family word anywhere after it: "capture
            // camera 0 burst" gives "burst".
            return tokens.drop(1).firstOrNull { it.lowercase() in CommandVocabulary.FAMILIES }
                ?.lowercase() ?: "image"
        }

    private fun valueAfter(term: String): String? {
        val words = tokens
        // Only the first occurrence counts, and a term that is the last word yields null. For
        // "capture burst count 5", "count" gives "5".
        val at = words.indexOfFirst { it.equals(term, ignoreCase = true) }
        return if (at < 0) null else words.getOrNull(at + 1)
    }

    /** Shots per run: a burst's count (at least 1), otherwise 1. */
    val shotsPerRun: Int
        get() = if (family == "burst") valueAfter("count")?.toIntOrNull()?.coerceAtLeast(1) ?: 1 else 1

    /** The word after "camera" in a capture, or null. */
    val camera: String?
        get() = if (isCapture()) valueAfter("camera") else null

    /** The word after "size" in a capture, or null. */
    val size: String?
        get() = if (isCapture()) valueAfter("size") else null

    /**
     * The last post-capture word, lowercased, or "keep" when there is none;
     * null when the command is not a capture.
     */
    val post: String?
        get() {
            if (!isCapture()) return null
            // Searched from the end so the last post word wins: "capture delete keep" gives
            // "keep".
            return tokens.asReversed().firstOrNull { it.lowercase() in CommandVocabulary.POST }
                ?.lowercase() ?: "keep"
        }

    /**
     * Occurrences across one day, zero while the line is off, zero for a
     * schedule that cannot be parsed.
     */
    fun occurrencesPerDay(dayStart: Long, zone: TimeZone): Int =
        if (!enabled) 0 else expression?.occurrencesPerDay(dayStart, zone) ?: 0

    /**
     * Occurrences of the day per hour, all zero while the line is off or the
     * schedule cannot be parsed.
     */
    fun occurrencesPerHour(dayStart: Long, zone: TimeZone): IntArray =
        (if (enabled) expression?.occurrencesPerHour(dayStart, zone) else null) ?: IntArray(24)
}
