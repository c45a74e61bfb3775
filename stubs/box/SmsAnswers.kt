/*
 * Part of the box STAND-IN (see BoxStandIn): the same box's answers to the commands that reach it
 * by SMS. The box carries the command out on its state (versions, configuration) and uploads the
 * files it answers with, computed from that state and from the last files of the kind it
 * uploaded: `send stat` an instant `.stats` report, `send daily` a daily one (each with its
 * current settings and schedule), `update core [force] <v>` / `update pwbe <v>` install the
 * version and report it in a new instant report, `send conf <token>` a `.conf` snapshot carrying
 * `request: <token>`, its settings, its crontab and the refusals since its last snapshot;
 * `set conf <key> = <value>`, `set conf N a = 1;b = 2`, `set tasks N line;…` and `motion on|off`
 * change its settings, schedule or detection (no upload; [carryOut], which the direct link's
 * /command shares), and it refuses a value its own schema does not allow. The backend stand-in
 * (stubs/backend/Sms.kt) relays the SMS and logs the uploads.
 */
package stubs.box

import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/** A file the box uploads: its extension (`stats`, `conf`) and its text. */
class Upload(val extension: String, val body: String)

private val LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

/**
 * Takes the versions and settings the box last reported in its uploaded `.stats` reports
 * ([stats], newest first), and its crontab from its last JSON `.conf` ([confs], newest first), else
 * from its reports' jobs, as the box that wrote them.
 */
fun BoxStandIn.recall(stats: List<String>, confs: List<String> = emptyList()) {
    val docs = stats.mapNotNull { runCatching { JSONObject(it).getJSONObject("stats") }.getOrNull() }
    fun latest(vararg path: String) = docs.firstNotNullOfOrNull { doc ->
        path.dropLast(1).fold(doc as JSONObject?) { o, key -> o?.optJSONObject(key) }?.optString(path.last())?.ifBlank { null }
    }
    latest("info", "shell", "version")?.let { appVersion = it }
    latest("info", "core", "firmwareVersion")?.let { coreFirmware = it }
    latest("info", "pwbe", "firmwareVersion")?.let { pwbeFirmware = it }
    docs.firstOrNull()?.optJSONObject("configuration")?.let { configuration ->
        for (key in config.keys) setting(configuration, key)?.let { config[key] = it }
    }
    val lines = confs.firstNotNullOfOrNull { runCatching { JSONObject(it).getJSONObject("conf").getJSONArray("crontab") }.getOrNull() }
        ?.let { a -> (0 until a.length()).map { a.getString(it) } }
        ?: docs.firstNotNullOfOrNull { (it.optJSONObject("dailyReport") ?: it.optJSONObject("instantReport"))?.optJSONObject("activity")?.optJSONArray("jobs") }
            ?.let { a -> (0 until a.length()).map { a.getJSONObject(it) }.filter { it.has("cron") && it.has("command") }.map { "${it.getString("cron")} ${it.getString("command")}" } }
    lines?.let { crontab.clear(); crontab += it }
}

/**
 * Carries out [command], received by SMS at [now], and gives the files the box uploads in answer;
 * [previous] gives the box's earlier uploads of an extension, newest first.
 */
fun BoxStandIn.answerSms(command: String, now: Instant, previous: (String) -> List<String>): List<Upload> {
    val words = command.trim().split(Regex("\\s+"))
    journal += JSONObject().put("command", command.trim()).put("submittedTs", now.toEpochMilli()).put("user", "sms")
    log('I', "SmsReceiver", "'${command.trim()}' from the backend")
    return when (words.take(2).joinToString(" ")) {
        "send stat" -> listOfNotNull(report(false, now, previous("stats")))
        "send daily" -> listOfNotNull(report(true, now, previous("stats")))
        "send conf" -> listOfNotNull(conf(words.getOrNull(2), now, previous("conf"), previous("stats")))
        "send task" -> listOfNotNull(fileOf("tasks")?.let { Upload("tasks", it.second) })
        "send log" -> listOfNotNull(fileOf("log")?.let { Upload("log", it.second) })
        "update core", "update pwbe" -> {
            // The box installs the version, restarts, and reports what it now runs.
            if (words[1] == "core") coreFirmware = words.last() else pwbeFirmware = words.last()
            listOfNotNull(report(false, now, previous("stats")))
        }
        else -> {
            // What it refuses is listed in its next snapshot.
            refusals += carryOut(command)
            emptyList()
        }
    }
}

/**
 * Carries out a command that changes the box's settings (`set conf key = value`, or grouped
 * `set conf N a = 1;b = 2`), its schedule (`set tasks N line;…`: the lines replace its own, but for
 * its technical ones) or its detection (`motion on|off`), by SMS or over the link; gives what it
 * refuses, as `{command, reason}`. Other commands change nothing here.
 */
fun BoxStandIn.carryOut(command: String): List<JSONObject> {
    val text = command.trim()
    fun refused(what: String, reason: String) = JSONObject().put("command", what).put("reason", reason)
    return when {
        text.startsWith("set conf ") -> {
            val rest = text.removePrefix("set conf ").trim()
            val count = rest.substringBefore(' ').toIntOrNull()
            val entries = if (count == null) listOf(rest) else rest.substringAfter(' ', "").split(';')
            if (count != null && count != entries.size) return listOf(refused("set conf", "$count settings announced, ${entries.size} given"))
            entries.mapNotNull { entry ->
                val key = entry.substringBefore('=').trim()
                val value = entry.substringAfter('=', "").trim()
                refusal(key, value)?.let { refused("set conf $key", it) } ?: run { config[key] = value; null }
            }
        }
        text.startsWith("set tasks ") -> {
            val rest = text.removePrefix("set tasks ").trim()
            val count = rest.substringBefore(' ').toIntOrNull() ?: return listOf(refused("set tasks", "no line count"))
            val lines = rest.substringAfter(' ', "").split(';').map { it.trim() }.filter { it.isNotEmpty() }
            if (count != lines.size) return listOf(refused("set tasks", "$count lines announced, ${lines.size} given"))
            lines.firstOrNull { it.split(Regex("\\s+")).size < 6 }?.let { return listOf(refused("set tasks", "not a schedule line: $it")) }
            crontab.retainAll { it.removePrefix("#").trim().split(Regex("\\s+")).drop(5).joinToString(" ") in TECHNICAL }
            crontab += lines
            emptyList()
        }
        text == "motion on" || text == "motion off" -> {
            armed = text == "motion on"
            emptyList()
        }
        else -> emptyList()
    }
}

/**
 * Why the box refuses [value] for [key]: a key it does not have, or a value outside what its own
 * schema (the one its /config serves) allows for it; null when it takes it.
 */
fun BoxStandIn.refusal(key: String, value: String): String? {
    if (key !in config) return "unknown key"
    val rule = BoxStandIn.SCHEMA[key] ?: return null
    val allowed = rule.optJSONArray("allowedValues")?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()
    val number = value.toIntOrNull()
    val min = if (rule.has("min")) rule.getInt("min") else null
    val max = if (rule.has("max")) rule.getInt("max") else null
    return when {
        allowed.isNotEmpty() && value !in allowed -> "not one of ${allowed.joinToString(", ")}"
        rule.optString("type") == "integer" && number == null -> "not an integer"
        number != null && min != null && number < min -> "below the minimum ($min)"
        number != null && max != null && number > max -> "above the maximum ($max)"
        else -> null
    }
}

/** The commands of the box's own lines, which a new schedule leaves in place. */
private val TECHNICAL = setOf("send daily", "send log", "log stat", "get stat", "send stat hourly")

/**
 * A new report of the kind asked, made from the last one of that kind (else the last report):
 * dated [now] on the box's clock, its hourly readings moved to the same hours of the new days,
 * with the box's versions and settings.
 */
private fun BoxStandIn.report(daily: Boolean, now: Instant, previous: List<String>): Upload? {
    val docs = previous.mapNotNull { runCatching { JSONObject(it).getJSONObject("stats") }.getOrNull() }
    val base = docs.firstOrNull { (it.optString("statsType") == "daily") == daily } ?: docs.firstOrNull() ?: return null
    val s = JSONObject(base.toString())
    val zone = zoneOf(s)
    val at = now.atZone(zone).toLocalDateTime().withNano(0)
    val days = Duration.between(LocalDateTime.parse(base.getString("currentStatsDate")).toLocalDate().atStartOfDay(),
        at.toLocalDate().atStartOfDay()).toDays()
    val report = (s.remove("dailyReport") ?: s.remove("instantReport")) as JSONObject
    if (!daily) report.remove("hourly")
    report.optJSONArray("hourly")?.let { hourly ->
        for (i in 0 until hourly.length()) hourly.getJSONObject(i).let {
            it.put("timestamp", LocalDateTime.parse(it.getString("timestamp")).plusDays(days).format(LOCAL))
        }
    }
    s.put("statsType", if (daily) "daily" else "instant")
        // A daily covers the time since the last daily; an instant follows the last report.
        .put("previousStatsDate", (if (daily) base else docs.first()).optString("currentStatsDate"))
        .put("currentStatsDate", at.format(LOCAL))
        .put(if (daily) "dailyReport" else "instantReport", report)
    val info = s.optJSONObject("info") ?: JSONObject().also { s.put("info", it) }
    section(info, "shell").put("tNumber", tNumber).put("version", appVersion)
    section(info, "core").put("firmwareVersion", coreFirmware)
    section(info, "pwbe").put("firmwareVersion", pwbeFirmware)
    // The report holds the box's current settings and schedule, and the runs of its current lines.
    val configuration = section(s, "configuration")
    configure(configuration, all = true)
    section(configuration, "tasks").put("jobs", JSONArray(crontab.mapIndexed { i, line -> task(i, line) }))
    report.optJSONObject("activity")?.let { activity ->
        val runs = activity.optJSONArray("jobs")?.let { a -> List(a.length()) { a.getJSONObject(it) } }.orEmpty()
        activity.put("jobs", JSONArray(crontab.filterNot { it.startsWith("#") }.map { line ->
            val job = task(0, line)
            runs.firstOrNull { it.optString("cron") == job.getString("cron") && it.optString("command") == job.getString("command") }
                ?: JSONObject().put("cron", job.getString("cron")).put("command", job.getString("command")).put("family", job.opt("family"))
        }))
    }
    return Upload("stats", JSONObject().put("stats", s).toString(2))
}

/** Schedule line [i] as a report lists it among the configured tasks; a `#` line is disabled. */
private fun task(i: Int, line: String): JSONObject {
    val words = line.removePrefix("#").trim().split(Regex("\\s+"))
    val command = words.drop(5)
    val job = JSONObject().put("id", "t${i + 1}").put("cron", words.take(5).joinToString(" "))
        .put("command", command.joinToString(" ")).put("enabled", !line.startsWith("#"))
    if (command.firstOrNull() == "capture") {
        job.put("family", command.getOrNull(1)).put("post", command.lastOrNull { it == "send" || it == "keep" })
        job.put("camera", command.getOrNull(command.indexOf("camera") + 1).takeIf { "camera" in command })
    }
    return job
}

/** The box's configuration snapshot, made from its last JSON `.conf` (else its last report's configuration). */
private fun BoxStandIn.conf(request: String?, now: Instant, confs: List<String>, stats: List<String>): Upload? {
    val conf = confs.firstNotNullOfOrNull { runCatching { JSONObject(it).getJSONObject("conf") }.getOrNull() }
        ?.let { JSONObject(it.toString()) }
        ?: stats.firstNotNullOfOrNull { runCatching { JSONObject(it).getJSONObject("stats").getJSONObject("configuration") }.getOrNull() }
            ?.let { JSONObject().put("configuration", it) }
        ?: return null
    val configuration = conf.optJSONObject("configuration") ?: JSONObject().also { conf.put("configuration", it) }
    configure(configuration, all = true)
    conf.put("crontab", JSONArray(crontab.toList())).put("refusals", JSONArray(refusals.toList()))
    refusals.clear()
    conf.put("confDate", now.atZone(zoneOf(conf)).toLocalDateTime().format(LOCAL)).put("cause", "send conf")
        .put("request", request ?: JSONObject.NULL)
    section(section(conf, "info"), "shell").put("tNumber", tNumber).put("version", appVersion)
    return Upload("conf", JSONObject().put("conf", conf).toString(2))
}

/** Writes the box's settings where [configuration] holds them; with [all], the others under their schema's section. */
private fun BoxStandIn.configure(configuration: JSONObject, all: Boolean = false) {
    for ((key, value) in config) (place(configuration, key) ?: if (!all) null
        else section(configuration, categoryOf(key)) to key.substringAfter('.'))
        ?.let { (section, name) -> section.put(name, value) }
}

/** The section its schema gives [key] (motion settings under motion, the mission under system), else its prefix. */
private fun categoryOf(key: String) = if (key.startsWith("motion_")) "motion" else key.substringBefore('.', "system")

/** The value of a setting in a configuration: `a.b` is `b` of section `a`, else the first section naming the key. */
private fun setting(configuration: JSONObject, key: String): String? =
    place(configuration, key)?.let { (section, name) -> section.opt(name)?.toString() }

private fun place(configuration: JSONObject, key: String): Pair<JSONObject, String>? {
    if ('.' in key) return configuration.optJSONObject(key.substringBefore('.'))
        ?.takeIf { it.has(key.substringAfter('.')) }?.let { it to key.substringAfter('.') }
    return configuration.keys().asSequence().mapNotNull { configuration.optJSONObject(it) }.firstOrNull { it.has(key) }?.let { it to key }
}

private fun section(o: JSONObject, key: String): JSONObject = o.optJSONObject(key) ?: JSONObject().also { o.put(key, it) }

private fun zoneOf(o: JSONObject): ZoneId =
    ZoneId.of(o.optJSONObject("configuration")?.optString("timezone")?.ifBlank { null } ?: "Europe/Paris")
