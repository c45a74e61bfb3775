package com.elsavik.link.config

import com.elsavik.link.stats.ConfiguredJob
import com.elsavik.link.stats.CronExpression
import com.elsavik.link.stats.StatsDocument
import org.json.JSONObject
import java.util.TimeZone

/**
 * The crontab: the device's scheduled jobs as [CronJob] rows (a 5-field schedule plus a command).
 * Edits replace the whole schedule through a single `set tasks` command.
 */
object Crontab {

    private val TECHNICAL = listOf("send daily", "send log", "log stat", "get stat", "send stat hourly")

    /** Maps a `motion on`/`motion off` command to its switch state; null for any other command. */
    fun motionSwitch(command: String): Boolean? {
        // Collapsing whitespace lets "Motion   ON" map to true.
        val normalized = command.trim().lowercase().replace(Regex("\\s+"), " ")
        return when (normalized) {
            "motion on" -> true
            "motion off" -> false
            else -> null
        }
    }

    fun isTechnical(command: String): Boolean {
        val c = command.trim().lowercase()
        // The trailing space in the prefix check keeps "send logs" from counting as "send log".
        return TECHNICAL.any { c == it || c.startsWith("$it ") } ||
            (c.endsWith(" send stat hourly"))
    }

    /** Parse one crontab line (`m h dom mon dow command…`); null when it isn't one. */
    fun parseLine(raw: String): CronJob? {
        val line = raw.trim()
        if (line.isBlank()) return null
        // A leading '#' marks the row as disabled, but the row is still parsed and kept.
        val enabled = !line.startsWith("#")
        val body = line.removePrefix("#").trim()
        val parts = body.split(Regex("\\s+"))
        if (parts.size < 6) return null
        val schedule = parts.take(5).joinToString(" ")
        if (!CronExpression.isValid(schedule)) return null
        return CronJob(schedule, parts.drop(5).joinToString(" "), enabled)
    }

    fun parse(text: String): List<CronJob> =
        text.lines().mapNotNull(::parseLine)

    fun render(jobs: List<CronJob>): String =
        jobs.joinToString("\n") { it.line }

    /**
     * Crontab rows from a stats payload, one per configured task, in task order. A row takes
     * its command from a reported job with the same schedule (and the task's family and post,
     * when it has them); otherwise a command is synthesized from the task's fields.
     */
    fun fromStats(doc: StatsDocument): List<CronJob> {
        val jobs = doc.report.activity?.jobs.orEmpty()
            .filter { it.cron != null && it.command != null }
        return doc.configuration.tasks.map { t ->
            val sched = t.cron ?: ""
            // A task without a family places no family constraint (the null falls back to true). A
            // task with a post matches only a job whose command yields the same post.
            val m = jobs.firstOrNull { job ->
                job.cron == sched && t.family?.let { job.family == it || job.command?.contains(it) == true }
                    .let { same -> same ?: true } &&
                    (t.post == null || job.command?.let { CronJob(sched, it).post == t.post } == true)
            }
            CronJob(
                sched,
                m?.command ?: synthesize(t),
                t.enabled
            )
        }
    }

    /**
     * Same as [fromStats], but when [daily] is a different report, each row takes the command
     * of the daily row with the same schedule, family and post; rows without a match are kept.
     */
    fun fromStats(doc: StatsDocument, daily: StatsDocument?): List<CronJob> {
        val base = fromStats(doc)
        // Comparing by identity skips re-deriving the same document; daily rows with no match
        // leave the base command in place.
        if (daily == null || daily === doc) return base
        val fromDaily = fromStats(daily)
        return base.map { row ->
            val match = fromDaily.firstOrNull {
                it.schedule == row.schedule &&
                    it.family == row.family &&
                    it.post == row.post
            }
            if (match != null) row.copy(command = match.command) else row
        }
    }

    /** A best-effort command built from one task's fields. */
    private fun synthesize(t: ConfiguredJob): String = buildString {
        val family = t.family
        // A task without a family yields only its id, or "?" when the id is null.
        if (family == null) {
            append(t.id ?: "?")
            return@buildString
        }
        append("capture $family")
        // "back" maps to the main camera; unknown cameras add no camera word.
        when (t.camera) {
            "main" -> append(" camera main")
            "front" -> append(" camera front")
            "back" -> append(" camera main")
            "wide" -> append(" camera wide")
        }
        // Example: family "photo", camera "back" and no post give "capture photo camera main
        // keep".
        append(" ${t.post ?: "keep"}")
    }

    /** The `crontab` text when present, else the rows derived from `tasks`. */
    fun fromLocalTasks(json: JSONObject): List<CronJob> {
        // Non-blank `crontab` text takes precedence, and `tasks` is then ignored.
        json.optString("crontab").takeIf { it.isNotBlank() }?.let { return parse(it) }
        val tasks = json.optJSONArray("tasks") ?: return emptyList()
        return (0 until tasks.length()).mapNotNull { i ->
            val o = tasks.optJSONObject(i) ?: return@mapNotNull null
            val sched = o.optString("schedule")
            // Tasks with an invalid schedule are dropped; `enabled` defaults to true when absent.
            if (!CronExpression.isValid(sched)) return@mapNotNull null
            CronJob(sched, o.optString("description"), o.optBoolean("enabled", true))
        }
    }

    /** Sum of daily firings across the capture jobs. */
    fun capturesPerDay(jobs: List<CronJob>, dayStart: Long, zone: TimeZone): Int =
        jobs.filter { it.isCapture() }.sumOf { it.occurrencesPerDay(dayStart, zone) }

    /**
     * The whole-schedule command for the enabled, non-technical rows.
     * An empty schedule gives "set tasks 0".
     */
    fun applyCommands(jobs: List<CronJob>): List<String> {
        val rows = jobs.filter { it.enabled && !it.technical }.map { "${it.schedule} ${it.command}" }
        return listOf(setTasks(rows))
    }

    /** Whole-schedule replacement in the daemon DSL: `set tasks N sched cmd;…`. */
    fun setTasks(lines: Collection<String>): String {
        // Runs of whitespace collapse to one space, so "0  8 * * *   capture x keep" becomes "0 8
        // * * * capture x keep".
        val entries = lines.map { it.trim().replace(Regex("\\s+"), " ") }
        // Entries are joined with ';', so a ';' inside a command would split it into two entries;
        // such input throws IllegalArgumentException instead.
        entries.forEach { require(';' !in it) { "A scheduled command cannot contain ';': $it" } }
        // Example: one entry gives "set tasks 1 0 8 * * * capture x keep"; no entries give "set
        // tasks 0".
        return "set tasks ${entries.size}" +
            if (entries.isEmpty()) "" else " " + entries.joinToString(";")
    }

    /**
     * Enabled, non-technical rows added in [draft] and removed from [current],
     * compared by schedule and command.
     */
    fun diff(
        current: List<CronJob>,
        draft: List<CronJob>
    ): Pair<List<CronJob>, List<CronJob>> {
        // Rows are keyed by schedule and command, so duplicates count once and disabled or
        // technical rows never appear in either result.
        val currentKeys = current.filter { it.enabled && !it.technical }.map { "${it.schedule} ${it.command}" }.toSet()
        val draftKeys = draft.filter { it.enabled && !it.technical }.map { "${it.schedule} ${it.command}" }.toSet()
        return draft.filter { it.enabled && !it.technical && "${it.schedule} ${it.command}" !in currentKeys } to
            current.filter { it.enabled && !it.technical && "${it.schedule} ${it.command}" !in draftKeys }
    }
}
