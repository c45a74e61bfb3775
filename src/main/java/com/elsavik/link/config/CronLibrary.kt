/*
 * Keeps named timetables of cron lines in one private SharedPreferences entry as a JSON array,
 * where each entry holds a name, a save time in epoch milliseconds and its lines. Both save and
 * delete rewrite the whole list: they read every entry, drop those with the given name and write
 * the rest back. Saved re-parses its lines through Crontab on each property read, against the
 * current week start in the default time zone.
 */
package com.elsavik.link.config

import android.content.Context
import android.content.SharedPreferences

import com.elsavik.link.util.AppLog

import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

/**
 * Saved timetables, stored as one JSON list in SharedPreferences, named and dated.
 * Technical lines are stripped before saving.
 */
object CronLibrary {

    private const val PREFS = "cron_library"
    private const val SAVED = "saved"

    /** One saved timetable, ready for the list and the picker. */
    data class Saved(val name: String, val at: Long, val lines: List<String>) {
        /** Capture lines it holds. */
        val captures: Int get() = lines.count { Crontab.parseLine(it)?.isCapture() == true }

        /** Motion-switch lines it holds. */
        val windows: Int get() = lines.count { Crontab.parseLine(it)?.isMotionSwitch() == true }

        /** Short summary of what is in it. */
        val detail: String get() {
            val hours = captureHours()
            return when {
                // Both kinds present: captures counts every parsed capture line, while the hours
                // come only from non-technical ones.
                captures > 0 && windows > 0 ->
                    "${photosPerDay()} photos over ${hours.size} h, detection armed at night"
                captures > 0 -> "${photosPerDay()} photos over ${hours.size} h, nothing at night"
                // armed() is null when either the on or the off switch line is missing or has a
                // non-numeric time, so the text falls back to "Detection only".
                windows > 0 -> armed()?.let { "Detection armed ${it.first} → ${it.second}" }
                    ?: "Detection only"
                else -> "Nothing in it yet"
            }
        }

        /** A rate expressed over the hours it is actually active. */
        val rate: String get() {
            val hours = captureHours().size
            return when {
                // The hours > 0 check guards the division, which is integer division: 50 photos
                // over 12 active hours shows "≈ 4 / h".
                captures > 0 && hours > 0 -> "≈ ${photosPerDay() / hours} / h"
                windows > 0 -> armedHours()?.let { "$it h armed" }.orEmpty()
                else -> ""
            }
        }

        /**
         * Lines that fail to parse and technical lines are both left out of every summary.
         */
        private val jobs: List<CronJob> get() = lines.mapNotNull { Crontab.parseLine(it) }.filter { !it.technical }
        /**
         * Recomputed from the current time on each access, so the counts follow the week in which
         * they are read.
         */
        private val reference: Long get() = CronStudio.weekStart(System.currentTimeMillis(), TimeZone.getDefault())
        private fun photosPerDay(): Int = jobs.filter { it.isCapture() }.sumOf { it.occurrencesPerDay(reference, TimeZone.getDefault()) }
        private fun captureHours(): Set<Int> {
            val ref = reference
            val zone = TimeZone.getDefault()
            return jobs.filter { it.isCapture() }
                .flatMap { it.occurrencesPerHour(ref, zone).withIndex().filter { (_, n) -> n > 0 }.map { (h, _) -> h } }
                .toSet()
        }

        private fun armed(): Pair<String, String>? {
            // Only the first on-switch line and the first off-switch line are used.
            val on = jobs.firstOrNull { Crontab.motionSwitch(it.command) == true }?.let(::at) ?: return null
            val off = jobs.firstOrNull { Crontab.motionSwitch(it.command) == false }?.let(::at) ?: return null
            return on to off
        }

        private fun armedHours(): Int? {
            val on = jobs.firstOrNull { Crontab.motionSwitch(it.command) == true }?.let(::minutes) ?: return null
            val off = jobs.firstOrNull { Crontab.motionSwitch(it.command) == false }?.let(::minutes) ?: return null
            // Adding 1440 wraps past midnight. On at 22:00 (1320) and off at 06:30 (390) gives
            // (390 − 1320 + 1440) % 1440 = 510 minutes, which is 8 whole hours.
            return ((off - on + 1440) % 1440) / 60
        }

        /** Minutes after midnight from the schedule's minute and hour fields. */
        private fun minutes(job: CronJob): Int? {
            val p = job.schedule.split(" ")
            val m = p.getOrNull(0)?.toIntOrNull() ?: return null
            val h = p.getOrNull(1)?.toIntOrNull() ?: return null
            return h * 60 + m
        }

        /**
         * For example, 1320 minutes formats as "22:00".
         */
        private fun at(job: CronJob): String? =
            minutes(job)?.let { "%02d:%02d".format(it / 60, it % 60) }
    }

    /** Every saved timetable, newest first. */
    fun all(ctx: Context): List<Saved> = read(ctx).sortedByDescending { it.at }

    /**
     * Save the given lines under a name. A name already taken is replaced.
     */
    fun save(ctx: Context, name: String, lines: List<String>) {
        // Stores each parsed job's own line text, so unparseable input lines are dropped.
        val kept = lines
            .mapNotNull { Crontab.parseLine(it) }
            .filter { !it.technical }
            .map { it.line }
        val others = all(ctx).filterNot { it.name == name }
        // The replacement gets a fresh timestamp, which puts it first in all().
        write(ctx, others + Saved(name, System.currentTimeMillis(), kept))
        AppLog.i("Cron", "timetable “$name” saved (${kept.size} lines)")
    }

    fun delete(ctx: Context, name: String) {
        write(ctx, all(ctx).filterNot { it.name == name })
        AppLog.i("Cron", "timetable “$name” deleted")
    }

    // --- Storage ---------------------------------------------------------------

    private fun read(ctx: Context): List<Saved> {
        // If nothing has been saved yet, the result is an empty list.
        val raw = prefs(ctx).getString(SAVED, null) ?: return emptyList()
        return try {
            val items = JSONArray(raw)
            List(items.length()) { i ->
                val o = items.getJSONObject(i)
                // A missing "lines" array reads as no lines, and a missing name or time takes the
                // optString and optLong defaults.
                val arr = o.optJSONArray("lines") ?: JSONArray()
                Saved(
                    name = o.optString("name"),
                    at = o.optLong("at"),
                    lines = List(arr.length()) { j -> arr.optString(j) },
                )
            }
        } catch (e: Exception) {
            // Any parse error discards every entry, and the next save or delete overwrites the
            // stored text.
            AppLog.w("Cron", "saved timetables unreadable, starting from none")
            emptyList()
        }
    }

    private fun write(ctx: Context, items: List<Saved>) {
        val arr = JSONArray()
        items.forEach { s ->
            arr.put(JSONObject()
                .put("name", s.name)
                .put("at", s.at)
                .put("lines", JSONArray().also { a -> s.lines.forEach { a.put(it) } }))
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefs(ctx).edit().putString(SAVED, arr.toString()).apply()
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
