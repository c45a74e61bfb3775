package com.elsavik.link.box

import com.elsavik.link.stats.CronExpression
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns a box's file into something to show: which shape the file is, and (for
 * the JSON ones) the nested object turned into labelled rows.
 */
object FileReading {

    // `.tasks` is a schedule and is read into lines; text that opens like a JSON
    // object becomes labelled rows; everything else shows flat.
    fun of(name: String, text: String): Reading = when {
        // The name is checked first, so a `.tasks` file that opens with a brace is still read as a
        // schedule.
        name.endsWith(".tasks") -> crontab(text)
        looksLikeJson(text) -> json(text)
        else -> Reading(emptyList<Row>(), text)
    }

    // A document opens with a brace once leading whitespace is skipped.
    private fun looksLikeJson(text: String): Boolean = text.trimStart().startsWith("{")

    // A crontab is not a document, so there is nothing to fold. An empty one is a
    // box that runs nothing on its own, which is worth saying aloud.
    private fun crontab(text: String): Reading {
        val rows = ArrayList<Row>()
        val entries = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        if (entries.isEmpty()) {
            rows += Row.Field(
                "Schedule",
                "empty — this box runs nothing on its own",
                depth = 0,
            )
            return Reading(rows, text)
        }
        // The count includes comment lines and unreadable lines, not only runnable tasks.
        rows += Row.Section("${entries.size} scheduled task(s)", depth = 0)
        for (entry in entries) {
            if (entry.startsWith("#")) {
                rows += Row.Field("Comment", entry.removePrefix("#").trim(), depth = 1)
                continue
            }
            // The limit of 6 keeps spaces inside the command. In "0 3 * * * backup --full", the
            // command is "backup --full".
            val parts = entry.split(Regex("\\s+"), limit = 6)
            if (parts.size < 6) {
                // Fewer than five schedule fields and a command: shown as written.
                rows += Row.Field("Unreadable line", entry, depth = 1)
                continue
            }
            val spec = parts.take(5).joinToString(" ")
            // The command stays literal; only the schedule is turned into words,
            // shown alongside the raw schedule fields.
            val command = parts[5]
            // If parsing throws or returns null, listOfNotNull drops the description, and only the
            // raw schedule fields are shown.
            val schedule = runCatching { CronExpression.parse(spec)?.describe() }.getOrNull()
            rows += Row.Field(
                label = command,
                value = listOfNotNull(schedule, spec).joinToString(" · "),
                depth = 1,
            )
        }
        return Reading(rows, text)
    }

    private fun json(text: String): Reading {
        // Text that cannot be parsed is shown as-is, with the reason attached.
        val root = runCatching { JSONObject(text) }.getOrElse {
            return Reading(
                rows = emptyList<Row>(),
                raw = text,
                problem = "This file says it is a document but could not be read as one.",
            )
        }

        // A top level that is only a wrapper - one key whose value is an object -
        // is folded away, and its contents are shown directly.
        val onlyKey = root.keys().asSequence().toList().singleOrNull()
        // Only one wrapper level is folded. If the single key holds a scalar or an array,
        // optJSONObject gives null and the root is kept.
        val object_ = onlyKey?.let { root.optJSONObject(it) } ?: root

        val rows = ArrayList<Row>()
        walk(object_, depth = 0, out = rows)
        return Reading(rows, text, foldable = true)
    }

    private fun walk(obj: JSONObject, depth: Int, out: MutableList<Row>) {
        // Past this depth an object adds its section heading but no rows beneath it. Array items
        // walk at depth + 2, so they reach the limit sooner.
        if (depth > MAX_DEPTH) return
        val keys = obj.keys().asSequence().toList()
        // Scalars first, objects and arrays after them: the values a reader came
        // for sit together rather than having a nested object wedged between two.
        for (key in keys.filter { obj.opt(it) !is JSONObject && obj.opt(it) !is JSONArray }) {
            out += Row.Field(label(key), scalar(obj.opt(key)), depth)
        }
        for (key in keys) {
            when (val value = obj.opt(key)) {
                is JSONObject -> {
                    out += Row.Section(label(key), depth)
                    walk(value, depth + 1, out)
                }
                is JSONArray -> array(label(key), value, depth, out)
            }
        }
    }

    private fun array(label: String, array: JSONArray, depth: Int, out: MutableList<Row>) {
        if (array.length() == 0) {
            out += Row.Field(label, "none", depth)
            return
        }
        // One nested item makes the whole array item-by-item. Any scalar siblings each get their
        // own row.
        val objects = (0 until array.length()).any { array.opt(it) is JSONObject || array.opt(it) is JSONArray }
        if (objects) {
            // Arrays holding objects or arrays are shown item by item, in order,
            // up to MAX_ITEMS of them.
            out += Row.Section("$label (${array.length()})", depth)
            for (i in 0 until minOf(array.length(), MAX_ITEMS)) {
                // A nested array item is not walked. It is shown as its JSON text.
                when (val item = array.opt(i)) {
                    is JSONObject -> {
                        out += Row.Section("#${i + 1}", depth + 1)
                        walk(item, depth + 2, out)
                    }
                    else -> out += Row.Field("#${i + 1}", scalar(item), depth + 1)
                }
            }
            if (array.length() > MAX_ITEMS) {
                // With 15 items, 12 are shown and this row reads "3 more not shown".
                out += Row.Field("…", "${array.length() - MAX_ITEMS} more not shown", depth + 1)
            }
        } else {
            // A list of bare values is one thing read aloud, not many.
            val items = (0 until array.length()).map { scalar(array.opt(it)) }
            // All items are converted first. With 15 values, 12 are joined, followed by " … and 3
            // more".
            out += Row.Field(
                label = label,
                value = items.take(MAX_ITEMS).joinToString(", ") +
                    if (items.size > MAX_ITEMS) " … and ${items.size - MAX_ITEMS} more" else "",
                depth = depth,
            )
        }
    }

    /**
     * One value as a person reads it. ISO-style timestamps are shown as given,
     * with the 'T' between date and time replaced by a space.
     */
    internal fun scalar(value: Any?): String = when (value) {
        // Both Kotlin null and the JSON null marker show as a dash, the same as a blank string.
        null, JSONObject.NULL -> "—"
        is Boolean -> if (value) "yes" else "no"
        is String -> when {
            value.isBlank() -> "—"
            // The whole string must match, so any fraction or zone after the seconds is kept. Only
            // the first 'T' is replaced.
            Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d.*").matches(value) -> value.replaceFirst('T', ' ')
            else -> value
        }
        else -> value.toString()
    }

    /**
     * A field name as a person reads it: camelCase and underscores become
     * separate lower-case words, the first word is capitalised, known acronyms are
     * upper-cased and a few words are spelled out from [SPELLED].
     */
    internal fun label(key: String): String {
        // Only a lower-case letter or digit followed by a capital splits a word. "wifiRssi"
        // becomes "Wi-Fi RSSI", but a run of capitals such as "IMEINumber" stays one word.
        val words = key
            .replace(Regex("([a-z0-9])([A-Z])"), "$1 $2")
            .replace('_', ' ')
            .lowercase()
            .split(' ')
            .filter { it.isNotBlank() }
        // A key made only of underscores or spaces has no words, so it is shown unchanged rather
        // than as an empty label.
        if (words.isEmpty()) return key
        return words.mapIndexed { i, word ->
            when {
                // SPELLED is checked before ACRONYMS, so "pwbe" reads "PW-BE", not "PWBE". A
                // leading "c" falls through to capitalisation: "c_value" gives "C value", while
                // "temp_c" gives "Temp °C".
                word in SPELLED && !(word == "c" && i == 0) -> SPELLED.getValue(word)
                word in ACRONYMS -> word.uppercase()
                i == 0 && word.isNotEmpty() -> word.replaceFirstChar { it.uppercase() }
                else -> word
            }
        }.joinToString(" ")
    }

    /**
     * One file read up: the rows to show, the raw text, and why there are no
     * rows when it could not be read.
     */
    data class Reading(
        val rows: List<Row>,
        /** The file as it was read back, for the raw view. */
        val raw: String?,
        /**
         * Why there are no rows - "nothing stored" and "nothing to be read" are
         * different facts about a document, and an empty list cannot say which.
         */
        val problem: String? = null,
        /** Whether the rows came from a JSON document. */
        val foldable: Boolean = false,
    )

    /**
     * One thing on the page: a field is a label and its value; a section carries
     * no value and heads the rows beneath it.
     */
    sealed class Row {
        data class Field(val label: String, val value: String, val depth: Int) : Row()
        data class Section(val title: String, val depth: Int) : Row()
    }

    // How deep nested objects are followed.
    private const val MAX_DEPTH = 6

    // How many array items are shown before the rest are summarised.
    private const val MAX_ITEMS = 12

    // Words shown in capitals wherever they appear in a label.
    private val ACRONYMS = setOf("id", "imei", "iso", "ev", "soc", "os", "api", "url", "sms", "ble", "mac", "jpeg", "ui", "ip", "cpu", "gps", "sim", "rssi", "pwbe")
    // Words shown with a fixed spelling. "c" is only read as degrees when it is
    // not the first word of a label.
    private val SPELLED = mapOf("wifi" to "Wi-Fi", "c" to "°C", "pwbe" to "PW-BE")
}
