package com.elsavik.link.config

import android.content.Context
import android.content.SharedPreferences

import com.elsavik.link.util.AppLog

import org.json.JSONArray
import org.json.JSONObject

/**
 * Saved setups, kept in the phone's preferences: named presets, and for each
 * device a history of the setups recorded for it.
 *
 * A setup carries the schedule lines as they were and only the copyable
 * settings, never the keys in [NEVER] that belong to one device.
 */
object ConfTemplates {

    /**
     * A saved setup. [name] is the preset's label or, in a device's history,
     * the cause it was recorded for; [at] is when it was saved.
     */
    data class Setup(
        val name: String,
        val at: Long,
        val values: Map<String, String>,
        val lines: List<String>
    )

    private const val PREFS = "conf_templates"

    /** Named presets. */
    private const val TEMPLATES = "templates"

    /** Per-device history, stored under "history.<device>". */
    private const val HISTORY = "history"

    /** How many setups a device's history keeps, newest first. */
    private const val KEPT = 10

    /** Settings that belong to one device and never travel with a setup. */
    private val NEVER = setOf(
        "nIdDevice", "api_host", "upload_host", "log_host",
        "update_host", "upload_path", "protocol_version", "motion_zones"
    )

    /** The settings a setup carries: known config keys, never a device's own. */
    fun copyable(values: Map<String, String>): Map<String, String> =
        values.filterKeys { it !in NEVER && CommandVocabulary.configKey(it) != null }

    /** The named presets, most recently saved first. */
    fun templates(ctx: Context): List<Setup> = read(ctx, TEMPLATES).sortedByDescending { it.at }

    /** Saves a preset under [name], overwriting one of the same name. */
    fun saveTemplate(
        ctx: Context, name: String, values: Map<String, String>, lines: List<String>
    ) {
        // Rewrites the whole slot. Dropping any entry with the same name before appending gives
        // the overwrite, and stored order does not matter because templates() sorts by time.
        write(
            ctx, TEMPLATES, templates(ctx).filterNot { it.name == name } +
                Setup(name, System.currentTimeMillis(), copyable(values), lines)
        )
        // The count is of the settings left after filtering, so it can be smaller than the number
        // of values passed in.
        AppLog.i(
            "Templates",
            "template “$name” saved (${copyable(values).size} settings, ${lines.size} schedule lines)"
        )
    }

    /** Removes a preset. */
    fun deleteTemplate(ctx: Context, name: String) {
        write(ctx, TEMPLATES, templates(ctx).filterNot { it.name == name })
        AppLog.i("Templates", "template “$name” deleted")
    }

    /** The setups recorded for [device], newest first; empty when none were. */
    fun history(ctx: Context, device: Int): List<Setup> =
        read(ctx, "$HISTORY.$device").sortedByDescending { it.at }

    /**
     * Records [values] and [lines] as the newest entry of [device]'s history,
     * named after [cause], keeping at most [KEPT] entries.
     */
    fun remember(
        ctx: Context,
        device: Int,
        cause: String,
        values: Map<String, String>,
        lines: List<String>
    ) {
        // Compared after filtering, so a change only to device-specific or unknown keys records
        // nothing.
        val copy = copyable(values)
        val previous = history(ctx, device)
        // Same as the newest entry: nothing to record.
        if (previous.firstOrNull()?.let { it.values == copy && it.lines == lines } == true) return
        // The newest entry goes first, then the list is cut: with 10 stored entries, adding one
        // more drops the oldest.
        write(
            ctx, "$HISTORY.$device",
            (listOf(Setup(cause, System.currentTimeMillis(), copy, lines)) + previous).take(KEPT)
        )
    }

    private fun read(ctx: Context, slot: String): List<Setup> {
        // A slot that was never written reads as empty, without a warning.
        val raw = prefs(ctx).getString(slot, null) ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            (0 until array.length()).map { i ->
                val o = array.getJSONObject(i)
                // Missing fields fall back to empty values; a missing time reads as 0 and sorts
                // last.
                val values = o.optJSONObject("values") ?: JSONObject()
                val lines = o.optJSONArray("lines") ?: JSONArray()
                Setup(
                    name = o.optString("name"),
                    at = o.optLong("at"),
                    values = values.keys().asSequence().associateWith { values.optString(it) },
                    lines = (0 until lines.length()).map { lines.optString(it) }
                )
            }
        } catch (e: Exception) {
            // One malformed entry discards the whole slot, and the next write replaces it.
            AppLog.w("Templates", "$slot unreadable, starting from none")
            emptyList()
        }
    }

    private fun write(ctx: Context, slot: String, setups: List<Setup>) {
        val array = JSONArray()
        for (s in setups) {
            val o = JSONObject().put("name", s.name).put("at", s.at)
            val values = JSONObject()
            for ((k, v) in s.values) values.put(k, v)
            o.put("values", values)
            val lines = JSONArray()
            for (l in s.lines) lines.put(l)
            o.put("lines", lines)
            array.put(o)
        }
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so an immediate read sees this list.
        prefs(ctx).edit().putString(slot, array.toString()).apply()
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
