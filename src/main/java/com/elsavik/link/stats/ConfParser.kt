/*
 * Turns the text of a conf file into a ConfDocument. Text that starts with "{" and parses as JSON
 * goes through fromJson; anything else, including malformed JSON, falls back to fromLines.
 * fromJson accepts an optional "conf" wrapper, leaves the configuration to StatsParser and gathers
 * the date, crontab, refusals and flat values. fromLines reads key=value pairs. In both paths the
 * date falls back first to a stamp in the file name, then to listedAt.
 */
package com.elsavik.link.stats

import com.elsavik.link.motion.LearnedDepth
import org.json.JSONArray
import org.json.JSONObject

/** Parses conf files, either as JSON or as flat key=value lines. */
object ConfParser {
    /** Parses one conf file; the original text is kept on the resulting document. */
    fun parse(text: String, name: String, listedAt: Long): ConfDocument {
        val trimmed = text.trim()
        if (trimmed.startsWith("{")) {
            // runCatching turns a JSON syntax error into null, so broken JSON is parsed as flat
            // lines instead of throwing.
            val json = runCatching { JSONObject(trimmed) }.getOrNull()
            // The document keeps the untrimmed input as raw, even though parsing used the trimmed
            // text.
            if (json != null) return fromJson(json, name, listedAt).copy(raw = text)
        }
        return fromLines(trimmed, name, listedAt).copy(raw = text)
    }

    internal fun fromJson(root: JSONObject, name: String, listedAt: Long): ConfDocument {
        // Without a "conf" key, the root object itself is read as the conf.
        val conf = root.optJSONObject("conf") ?: root
        val configuration = conf.optJSONObject("configuration")
        val config = StatsParser.parseConfiguration(configuration)
        val tz = config.timezone
        // A confDate is read in the configured timezone and kept only if it is positive; otherwise
        // the name stamp is used, then listedAt.
        val stamped = StatsParser.epoch(conf.optStringOrNull("confDate"), tz)
            ?.takeIf { it > 0 }
            ?: fromName(name)
            ?: listedAt
        // An explicit crontab array wins even when it is empty, and its blank entries are dropped;
        // only a missing array falls back to jobLines.
        val crontab = conf.optJSONArray("crontab")?.let { arr ->
            (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
        } ?: jobLines(configuration)
        val error = conf.optJSONObject("error")
        val refusals = conf.optJSONArray("refusals")?.let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                val item = arr.optJSONObject(i) ?: return@mapNotNull null
                // Entries that are not objects or have no command are dropped; a missing reason
                // becomes an empty string.
                val cmd = item.optStringOrNull("command") ?: return@mapNotNull null
                ConfRefusal(cmd, item.optString("reason"))
            }
        } ?: emptyList()
        return ConfDocument(
            name = name,
            date = stamped,
            cause = conf.optStringOrNull("cause"),
            error = error?.optStringOrNull("reason"),
            json = true,
            tNumber = conf.optJSONObject("info")?.optJSONObject("shell")?.optIntOrNull("tNumber")
                ?: config.deviceId,
            timezone = tz,
            values = flatten(configuration),
            crontab = crontab,
            configuration = config,
            request = conf.optStringOrNull("request"),
            refusals = refusals,
            learnedDepth = LearnedDepth.parse(
                conf.optJSONObject("learned")?.optJSONObject("depth")
            )
        )
    }

    /** Builds crontab lines from configuration.tasks.jobs; disabled jobs are prefixed with `#`. */
    internal fun jobLines(configuration: JSONObject?): List<String> {
        // A missing configuration, tasks or jobs yields an empty list.
        val jobs = configuration?.optJSONObject("tasks")?.optJSONArray("jobs") ?: return emptyList()
        return (0 until jobs.length()).mapNotNull { i ->
            val job = jobs.optJSONObject(i) ?: return@mapNotNull null
            val cron = job.optStringOrNull("cron")?.trim() ?: return@mapNotNull null
            val command = job.optStringOrNull("command")?.trim()?.takeIf { it.isNotEmpty() }
                ?: return@mapNotNull null
            "${if (job.optBoolean("enabled", true)) "" else "#"}$cron $command"
        }
    }

    private val SKIPPED = setOf("tasks", "upload")

    /**
     * configuration.* comes grouped in nested objects; the settings of every
     * group except the skipped ones are merged into one flat map.
     */
    fun flatten(configuration: JSONObject?): Map<String, String> {
        val out = mutableMapOf<String, String>()
        val keys = configuration?.keys() ?: return out
        while (keys.hasNext()) {
            val group = keys.next()
            // Keys lose their group name, so the same key in a later group overwrites the earlier
            // one; the order comes from the keys iterator.
            if (group in SKIPPED) continue
            when (val value = configuration.opt(group)) {
                is JSONObject -> {
                    val inner = value.keys()
                    while (inner.hasNext()) {
                        val key = inner.next()
                        value(value.opt(key))?.let { out[key] = it }
                    }
                }
                is JSONArray, null, JSONObject.NULL -> {} // no flat setting
                else -> {}
            }
        }
        return out
    }

    /**
     * Nulls and arrays give no setting, while nested objects are kept as their JSON text.
     */
    private fun value(v: Any?): String? = when (v) {
        null, JSONObject.NULL -> null
        is JSONArray -> null
        is JSONObject -> v.toString()
        else -> v.toString()
    }

    /** Flat format: one key=value per line; blank, `#` and `<` lines are skipped. */
    internal fun fromLines(text: String, name: String, listedAt: Long): ConfDocument {
        val settings = buildMap {
            text.lines().forEach { line ->
                val t = line.trim()
                if (t.isEmpty() || t.startsWith("#") || t.startsWith("<")) return@forEach
                // The split is at the first '=', so "a=b=c" gives key "a" and value "b=c". eq > 0
                // rejects an empty key, and a repeated key keeps its last value.
                val eq = t.indexOf('=')
                if (eq > 0) put(t.substring(0, eq).trim(), t.substring(eq + 1).trim())
            }
        }
        return ConfDocument(
            name = name,
            date = fromName(name) ?: listedAt,
            cause = null,
            error = null,
            json = false,
            tNumber = settings["nIdDevice"]?.toIntOrNull(),
            timezone = null,
            values = settings,
            crontab = emptyList(),
            configuration = null
        )
    }

    /** A 14-digit timestamp before the first dot of the name → epoch, without a timezone. */
    private fun fromName(name: String): Long? {
        // "12345678901234.conf" qualifies; a prefix that is shorter or not all digits gives null.
        val stamp = name.substringBefore('.').takeIf { it.length == 14 && it.all(Char::isDigit) }
            ?: return null
        // An epoch of zero or less counts as no stamp.
        return StatsParser.epoch(stamp, null)?.takeIf { it > 0 }
    }
}
