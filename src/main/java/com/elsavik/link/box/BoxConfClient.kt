package com.elsavik.link.box

import android.content.Context
import com.elsavik.link.backend.BackendSession
import com.elsavik.link.boxlink.BoxApi
import com.elsavik.link.boxlink.BoxSession
import com.elsavik.link.config.CommandChannel
import com.elsavik.link.config.Crontab
import com.elsavik.link.fleet.Ago
import com.elsavik.link.fleet.FleetStore
import com.elsavik.link.motion.ZoneDocument
import com.elsavik.link.stats.ConfDocument
import com.elsavik.link.stats.ConfParser
import com.elsavik.link.stats.ConfRepository
import com.elsavik.link.util.AppLog
import java.util.concurrent.CancellationException
import kotlin.math.floor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads and applies a box's .conf: directly when the box link is open,
 * by server SMS otherwise, then waits for the .conf that confirms it.
 */
class BoxConfClient(private val context: Context, val deviceId: Int) {

    private val prefs = context.getSharedPreferences("box_conf", Context.MODE_PRIVATE)

    /** The last .conf kept on the phone for this box, or null. */
    fun cached(): ConfDocument? {
        // A missing entry or any parse failure gives null, never an exception.
        val raw = prefs.getString("conf_$deviceId", null) ?: return null
        return runCatching {
            val json = JSONObject(raw)
            ConfParser.parse(
                json.getString("text"),
                json.getString("name"),
                json.getLong("listedAt"),
            )
        }.getOrNull()
    }

    private fun remember(document: ConfDocument) {
        // A document without raw text is not kept.
        if (document.raw.isBlank()) return

        prefs.edit().putString(
            "conf_$deviceId",
            JSONObject()
                .put("name", document.name)
                .put("listedAt", document.date)
                .put("text", document.raw)
                .toString(),
        ).apply()
    }

    /**
     * The channel to the box: the direct link first, server SMS
     * otherwise. Null when neither is available.
     */
    fun channel(): CommandChannel.Channel? = when {
        // The direct link wins whenever it is open, even when a server session also exists.
        BoxSession.configurationApi(deviceId) != null -> CommandChannel.Channel.DIRECT
        // SMS needs a positive device id and a logged-in backend session.
        deviceId > 0 && BackendSession.isLoggedIn() -> CommandChannel.Channel.SMS
        else -> null
    }

    // Whether the fleet lists this box on a site.
    private val assigned: Boolean
        get() = FleetStore.state.value.boxes.firstOrNull { it.id == deviceId }?.siteName != null

    suspend fun read(progress: (String) -> Unit = {}): ConfDocument {
        // Direct path: the .conf is read on the box itself.
        BoxSession.configurationApi(deviceId)?.let { box ->
            progress("Offline mode · reading the box directly…")
            return local(box).also(::remember)
        }

        val token = newRequest()
        AppLog.i(LOG, "T-$deviceId: read requested (send conf $token)")
        val sentAt = System.currentTimeMillis()
        val sms = send("send conf $token", progress)
        // Only the answer carrying this token is accepted, not an older .conf.
        return await(sentAt, listOfNotNull(sms), progress, "reading the settings") {
            it.request == token
        }
    }

    /**
     * Asks the box to forget its learned depth, then checks on the .conf
     * read back that it did.
     */
    suspend fun forgetDepth(progress: (String) -> Unit = {}): ConfDocument {
        AppLog.i(LOG, "T-$deviceId: reset depth requested")
        // The reset is sent first; over SMS the read below sends its own send conf with a token.
        send("reset depth", progress)

        if (BoxSession.configurationApi(deviceId) != null) {
            mirror(progress)

            // A 1.5 s pause separates the send conf from the read over the direct link, both here
            // and in apply() and applyAll().
            delay(1_500)
        }

        // A learned depth with people > 0 after the reset makes this throw IllegalStateException.
        return read(progress).also { document ->
            if (document.learnedDepth.any { it.people > 0 }) {
                error(
                    "The box kept what it learned: its CORE5 does not know “reset depth” yet (5.4.23 and later).",
                )
            }
        }
    }

    /** The last .conf known to [ConfRepository], without sending anything. */
    suspend fun latest(): ConfDocument? =
        ConfRepository.latest(context, deviceId)?.also(::remember)

    /** Applies the changes and waits for the .conf that confirms them. */
    suspend fun apply(
        changes: Map<String, String>,
        progress: (String) -> Unit = {},
    ): ConfDocument {
        require(changes.isNotEmpty()) { "Nothing to send." }

        // Direct link: apply on the box, then read back what it kept.
        BoxSession.configurationApi(deviceId)?.let { box ->
            progress("Offline mode · applying directly…")

            withContext(Dispatchers.IO) { applyChanges(changes, box) }

            mirror(progress)

            delay(1_500)

            val document = local(box)
            remember(document)

            // Values are compared with same(), so formatting differences alone do not count as
            // unkept.
            val unkept = missing(document, changes)
            check(unkept.isEmpty()) {
                "The box did not keep: ${unkept.joinToString(", ")}"
            }

            return document
        }

        // What the last .conf read already holds is not sent again.
        val cached = cached()
        // The delta can only be empty when a cached .conf exists, because require() above rejects
        // an empty changes map and a null cache sends every change.
        val delta = if (cached == null) changes else
            changes.filterNot { (key, value) -> same(key, cached.values[key], value) }

        if (delta.isEmpty()) {
            // Never null here: an empty delta implies the cache was read, as noted above.
            val document = cached!!

            AppLog.i(
                LOG,
                "T-$deviceId: nothing to send, the .conf ${document.name} already holds ${changes.keys}",
            )

            progress(
                "Already up to date on the box (conf of ${Ago.dateTimeFr(document.date)}).",
            )

            return document
        }

        val token = newRequest()

        // The changes, then a single send conf whose answer carries the token.
        val commands = commands(ordered(delta)) + "send conf $token"

        AppLog.i(LOG, "T-$deviceId: apply ${delta.keys} — ${commands.size} SMS command(s)")

        val sentAt = System.currentTimeMillis()
        // Only SMS the server queued are recorded for timing logs.
        val sms = ArrayList<Pair<String, Long>>(commands.size)

        commands.forEachIndexed { index, command ->
            progress(
                "Sending ${index + 1}/${commands.size} · ${command.take(48)}${if (command.length > 48) "…" else ""}",
            )

            send(command, progress)?.let(sms::add)
        }

        // The wait grows by 15 s for each command sent, e.g. 2 grouped changes plus the send conf
        // give 3 commands: 240 000 + 3 × 15 000 = 285 000 ms.
        val timeout = TIMEOUT_MS + commands.size * 15_000L

        // Either the answer to our own send conf or any earlier .conf that already holds every
        // change ends the wait.
        val settled = await(sentAt, sms, progress, "saving", timeout) { document ->
            document.request == token || missing(document, delta).isEmpty()
        }

        // Asks again while changes are missing without an explanation.
        val document = settle(settled, sentAt + timeout, progress) { unexplained(it, delta, null) }

        // failure() runs twice: once for the check and once for its message, and both calls give
        // the same text for the same document.
        check(failure(document, delta) == null) { failure(document, delta)!! }

        return document
    }

    /**
     * Applies the settings and the schedule's tasks in one batch, then
     * waits for the .conf that confirms them.
     */
    suspend fun applyAll(
        changes: Map<String, String>,
        schedule: Schedule?,
        progress: (String) -> Unit = {},
    ): ConfDocument {

        // What the last .conf read already holds is not sent again.
        val cached = cached()

        val filtered =
            if (cached == null) changes
            else changes.filterNot { (key, value) -> same(key, cached.values[key], value) }
        // Ordering comes after filtering, so keys the box already holds are never sent, whatever
        // their place in the list.
        val changes = ordered(filtered)

        // The tasks are only sent when the box does not already hold them.
        val expected = schedule?.lines?.map(::normalize)?.toSet()
        // Tasks are sent whenever a schedule is given and there is no cache, or the cached enabled
        // non-technical lines differ from it.
        val tasks =
            if (schedule == null || (cached != null && managed(cached) == expected)) emptyList()
            else listOf(Crontab.setTasks(schedule.lines))

        if (changes.isEmpty() && tasks.isEmpty()) {
            // With no cache, an empty result means the caller passed no changes and no schedule.
            if (cached == null) {
                error("Nothing to send.")
            }

            AppLog.i(
                LOG,
                "T-$deviceId: nothing to send, the .conf ${cached.name} already holds the configuration",
            )

            progress(
                "Already up to date on the box (conf of ${Ago.dateTimeFr(cached.date)}).",
            )

            return cached
        }

        val box = BoxSession.configurationApi(deviceId)
        val token = newRequest()
        val commands = commands(changes) + tasks + "send conf $token"

        AppLog.i(
            LOG,
            "T-$deviceId: apply all ${changes.keys}${
                if (tasks.isNotEmpty()) " + schedule (${tasks.size} task commands)" else ""
            } — ${commands.size} command(s)",
        )

        val sentAt = System.currentTimeMillis()

        // On the direct link the settings go through BoxApi, but the task commands still go
        // through send(), whose channel() is then DIRECT.
        if (box != null) {
            progress("Offline mode · applying directly…")

            withContext(Dispatchers.IO) { applyChanges(changes, box) }

            // The token's send conf in commands is not sent on this path; the box is read back
            // directly instead.
            tasks.forEachIndexed { index, command ->
                progress("Sending ${index + 1}/${tasks.size} · $command")

                send(command, progress)
            }

            mirror(progress)

            delay(1_500)

            val document = local(box)
            remember(document)

            check(missing(document, changes).isEmpty()) {
                "The box did not keep: ${missing(document, changes).joinToString(", ")}"
            }

            // Only the enabled, non-technical crontab lines are compared against the schedule.
            if (expected != null && managed(document) != expected) {
                error("The box does not hold the expected schedule.")
            }

            return document
        }

        val sms = ArrayList<Pair<String, Long>>(commands.size)
        commands.forEachIndexed { index, command ->
            progress(
                "Sending ${index + 1}/${commands.size} · ${command.take(48)}${if (command.length > 48) "…" else ""}",
            )

            send(command, progress)?.let(sms::add)
        }

        val timeout = TIMEOUT_MS + commands.size * 15_000L

        val settled = await(sentAt, sms, progress, "saving", timeout) { document ->
            document.request == token ||
                (missing(document, changes).isEmpty() && (expected == null || managed(document) == expected))
        }

        // Asks again while changes or tasks are missing without an explanation.
        val document = settle(settled, sentAt + timeout, progress) { unexplained(it, changes, expected) }

        check(failure(document, changes) == null) { failure(document, changes)!! }

        if (expected != null && managed(document) != expected) {
            // The last refusal of a task command, if any, is added to the error.
            val silent = document.refusals.lastOrNull { it.command in TASK_COMMANDS }
            error("The box answered without the expected schedule.${
                silent?.let { refusal -> " It refused ${refusal.command}: ${refusal.reason}" }.orEmpty()
            }")
        }

        return document
    }

    /** Asks the box for a send conf; a failure is only logged. */
    private suspend fun mirror(progress: (String) -> Unit) {
        // Cancellation is rethrown so a cancelled coroutine stops; any other failure of the send
        // conf is only logged and the read still follows.
        val result = try {
            Result.success(send("send conf", progress))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Throwable) {
            Result.failure(failure)
        }

        result.exceptionOrNull()?.let { failure ->
            AppLog.w(LOG, "T-$deviceId: send conf over the link failed: ${failure.message}")
        }
    }

    /** The .conf read on the box over the direct link. */
    private suspend fun local(api: BoxApi): ConfDocument =
        withContext(Dispatchers.IO) { localDocument(api) }

    /** The link's own settings and crontab, with the learned depth of the box's .conf, as a [ConfDocument]. */
    private suspend fun localDocument(api: BoxApi): ConfDocument {
        // Missing or non-object values become an empty object, so the document always carries a values
        // member.
        val values = api.config().optJSONObject("values") ?: JSONObject()
        // A failed crontab read falls back to an empty crontab.
        val entries = runCatching { Crontab.fromLocalTasks(api.tasks()) }.getOrDefault(emptyList())
        val conf = JSONObject()
            .put("confVersion", 1)
            .put("cause", "local link")
            .put("configuration", JSONObject().put("values", values))
            .put("crontab", JSONArray(entries.map { it.line }))
            // The depth the box learned is only in its own .conf file; none when it cannot be read.
            .put("learned", runCatching {
                JSONObject(api.file("conf").text).let { it.optJSONObject("conf") ?: it }.optJSONObject("learned")
            }.getOrNull())
        // The conf is wrapped under a conf member before it is parsed.
        val json = JSONObject().put("conf", conf).toString()
        return ConfParser.parse(json, "local", System.currentTimeMillis())
    }

    /** One `setConfig` call per changed key. */
    private suspend fun applyChanges(changes: Map<String, String>, api: BoxApi) {
        // The calls run one after another in map order; a throw leaves later keys unsent.
        for ((key, value) in changes) api.setConfig(key, value)
    }

    /** The wait's progress line, with the device id and the elapsed seconds. */
    private suspend fun reportWait(elapsed: Long, client: BoxConfClient, progress: (String) -> Unit) {
        // Integer division truncates, so an elapsed of 2999 shows as 2 s.
        progress("Request sent · waiting for the conf from T-${client.deviceId} (${elapsed / 1000} s)…")
    }

    private fun logSmsTiming(sms: List<Pair<String, Long>>, document: ConfDocument?) {
        if (sms.isEmpty()) return

        // The conf date is logged only for a document whose json flag is true, otherwise null.
        val confDate = document.takeIf { it?.json == true }?.date

        // Logging runs on the shared scope and is not awaited; the SupervisorJob keeps one failed
        // launch from cancelling the others.
        scope.launch {
            sms.forEach { (reference, sentAt) ->
                AppLog.i(LOG, "T-$deviceId: sms $reference sent at $sentAt, conf dated $confDate")
            }
        }
    }

    /** Waits for a .conf that [accepted] takes, and keeps it. */
    private suspend fun await(
        sentAt: Long,
        sms: List<Pair<String, Long>>,
        progress: (String) -> Unit,
        action: String,
        timeoutMs: Long = TIMEOUT_MS,
        accepted: (ConfDocument) -> Boolean,
    ): ConfDocument {
        val document = ConfRepository.await(
            context, deviceId, sentAt,
            timeoutMs,
            accept = accepted,
        ) { elapsed ->

            reportWait(elapsed, this, progress)

        }

        logSmsTiming(sms, document)

        // checkNotNull throws IllegalStateException, which settle() catches to keep the last
        // document.
        return checkNotNull(document) {
            "No conf received from T-$deviceId within ${timeoutMs / 1000} s ($action). The SMS may have arrived late or the phone’s network may have dropped: the box may have answered in the meantime. Refresh in a moment."
        }.also(::remember)
    }

    /**
     * Over SMS, asks again for the .conf while [pending] holds and the
     * deadline leaves room for an answer, up to [REPOLLS] times.
     */
    private suspend fun settle(
        document: ConfDocument,
        timeout: Long,
        progress: (String) -> Unit,
        pending: (ConfDocument) -> Boolean,
    ): ConfDocument {
        // Repolls only make sense over SMS; on the direct link the document read back is final.
        if (channel() != CommandChannel.Channel.SMS) return document

        var current = document
        repeat(REPOLLS) {
            // Stops when nothing is pending or when the 30 s pause would reach the deadline, e.g.
            // with 20 s left the current document is returned at once.
            if (!pending(current) || System.currentTimeMillis() + REPOLL_DELAY_MS >= timeout) return current

            AppLog.i(
                LOG,
                "T-$deviceId: the conf ${current.name} came back before every change — asking again (${it + 1}/$REPOLLS)",
            )

            progress(
                "The box answered before every message arrived · asking again in 30 s…",
            )

            delay(REPOLL_DELAY_MS)

            val token = newRequest()
            val sentAt = System.currentTimeMillis()
            val sms = send("send conf $token", progress)

            try {
                // The wait is limited to what remains before the shared deadline, not a fresh
                // TIMEOUT_MS.
                current = await(sentAt, listOfNotNull(sms), progress, "asking again", timeout - sentAt) { doc ->
                    doc.request == token
                }

            } catch (cancelled: CancellationException) {

                throw cancelled

            } catch (failure: IllegalStateException) {
                // No new answer: the last .conf received stands.
                AppLog.w(LOG, "T-$deviceId: no answer to the new send conf: ${failure.message}")
                // A missing answer is not an error here: the document already received is
                // returned.
                return current
            }
        }

        return current
    }

    /**
     * Sends one command over the open channel. Returns the SMS reference
     * and the time when the server queued it, null otherwise.
     */
    private suspend fun send(command: String, progress: (String) -> Unit): Pair<String, Long>? {
        // error() throws IllegalStateException when neither the direct link nor a logged-in
        // session is available.
        val channel = channel()
            ?: error("No channel to the box: server session closed.")

        if (channel == CommandChannel.Channel.SMS) progress("Sending to the box by server SMS…")

        val startedAt = System.currentTimeMillis()

        val outcome = CommandChannel.send(context, command, channel, deviceId, assigned)

        when (outcome) {
            is CommandChannel.Outcome.Failed -> {
                val took = System.currentTimeMillis() - startedAt

                AppLog.w(
                    LOG,
                    "T-$deviceId: '${command.take(60)}' via $channel refused after $took ms: ${outcome.reason}",
                )

                error("Sending refused (${outcome.reason}).")
            }

            is CommandChannel.Outcome.Queued -> {
                val took = System.currentTimeMillis() - startedAt

                AppLog.i(
                    LOG,
                    "T-$deviceId: '${command.take(60)}' accepted by the server in $took ms (sms ${outcome.reference})",
                )

                // The time recorded is when the server accepted the SMS, after the request
                // returned.
                return Pair(outcome.reference, System.currentTimeMillis())
            }

            else -> {}
        }

        AppLog.i(LOG, "T-$deviceId: '${command.take(60)}' via $channel → $outcome")

        // Null for every outcome other than Queued, including direct sends.
        return null
    }

    data class Schedule(
        /** Crontab lines the box should hold. */
        val lines: Collection<String>,
    )

    companion object {
        private const val LOG = "Conf"

        /** Default wait for a .conf answer. */
        private const val TIMEOUT_MS = 240_000L

        /** Pause before asking again for the .conf. */
        private const val REPOLL_DELAY_MS = 30_000L

        /** How many times the .conf is asked for again. */
        private const val REPOLLS = 2

        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        private const val TOKEN_CHARS = "abcdefghijkmnpqrstuvwxyz23456789"

        const val MAX_GROUPED_CHARS = 1_000

        /**
         * One command per change; consecutive changes that fit within
         * [MAX_GROUPED_CHARS] go grouped in a single set conf.
         */
        fun commands(changes: Map<String, String>): List<String> {
            // ';' separates entries in a grouped set conf, so a value holding it is rejected with
            // IllegalArgumentException.
            changes.entries.firstOrNull { (_, value) -> ';' in value }?.let {
                require(false) { "${it.key} cannot contain ';'" }
            }

            // Zone values are turned into a command by ZoneDocument; other values are trimmed.
            val commands = changes.map { (key, value) ->
                if (key == "motion_zones") ZoneDocument.commandFor(value)
                else "set conf $key = ${value.trim()}"
            }

            if (commands.size < 2) return commands

            // Each name is the command without its "set conf " or "set " prefix, the form used
            // inside a grouped command.
            var names = commands.map { it.removePrefix("set conf ").removePrefix("set ") }

            val groups = mutableListOf<MutableList<Int>>()

            // Greedy grouping of consecutive commands: a command that would push the group past
            // MAX_GROUPED_CHARS starts a new group, and a single long command still forms a group
            // of its own.
            names.forEachIndexed { index, _ ->
                val group = groups.lastOrNull()

                if (group == null || grouped((group + index).map { names[it] }).length > MAX_GROUPED_CHARS) {
                    groups.add(mutableListOf(index))
                } else {
                    group.add(index)
                }
            }

            // A group of one keeps its original command, e.g. "set conf a = 1"; two names give
            // "set conf 2 a = 1;b = 2".
            return groups.map { group ->
                if (group.size == 1) commands[group[0]]
                else grouped(group.map { index -> names[index] })
            }
        }

        private fun grouped(names: List<String>) =
            "set conf ${names.size} ${names.joinToString(";")}"

        /** The keys of [changes] whose value the document does not hold. */
        fun missing(doc: ConfDocument, changes: Map<String, String>): List<String> =
            changes.filter { (key, value) -> !same(key, doc.values[key], value) }.keys.toList()

        /**
         * Whether something is missing from the document without a
         * refusal that explains it.
         */
        fun unexplained(
            doc: ConfDocument,
            delta: Map<String, String>,
            expected: Set<String>?,
        ): Boolean {

            // A refusal of the whole settings already explains every missing key, so no repoll is
            // asked for.
            if (doc.refused != null) return false

            return missing(doc, delta).any { key ->
                doc.refusals.none { it.command == refusalCommand(key) }
            } || (
                expected != null &&
                    managed(doc) != expected &&
                    doc.refusals.none { it.command in TASK_COMMANDS }
            )
        }

        val TASK_COMMANDS = setOf("set tasks")

        /** Why the document does not hold the changes, or null when it does. */
        fun failure(doc: ConfDocument, delta: Map<String, String>): String? {

            doc.refused?.let { return "Settings refused by the box: $it" }

            val unkept = missing(doc, delta)

            if (unkept.isEmpty()) return null

            // Only the last refusal of each missing key is reported.
            val explained = unkept.flatMap { key ->
                doc.refusals.filter { it.command == refusalCommand(key) }.takeLast(1)
            }
            // Keys with no matching refusal are reported as kept silently.
            val silent = unkept.filter { key ->
                explained.none { it.command == refusalCommand(key) }
            }

            return listOfNotNull(
                if (explained.isEmpty()) null
                else "Settings refused by the box: ${explained.joinToString("; ") { "${it.command}: ${it.reason}" }}",

                if (silent.isEmpty()) null
                else "The box answered (${doc.cause}) without keeping: ${silent.joinToString(", ")}" +
                    if (doc.request == null) "" else " (a message may have been lost or arrived late: refresh in a moment)",
            ).joinToString(". ")
        }

        /**
         * Refusals of zone changes are recorded under "set zones", not under the key's set conf.
         */
        fun refusalCommand(key: String): String =
            if (key == "motion_zones") "set zones" else "set conf $key"

        /** Whether the current value already is the wanted one. */
        fun same(key: String, current: String?, wanted: String): Boolean {
            // A key absent from the document compares as the empty string.
            val current = current.orEmpty().trim()
            val wanted = wanted.trim()

            if (current == wanted) return true

            if (key == "motion_zones") return ZoneDocument.sameZones(current, wanted)

            // JSON objects compare with their keys sorted.
            if (current.startsWith("{") && wanted.startsWith("{")) {

                return canonical(runCatching { JSONObject(current) }.getOrNull()) ==
                    canonical(runCatching { JSONObject(wanted) }.getOrNull())

            }

            // Numbers compare by value.
            val currentNumber = current.toDoubleOrNull()
            val wantedNumber = wanted.toDoubleOrNull()

            // Numbers compare by value, so "1" equals "1.0"; two texts that differ and are not
            // numbers never match.
            return currentNumber != null && currentNumber == wantedNumber
        }

        /** Reproducible dump of a JSON value, keys sorted (see [same]). */
        internal fun canonical(v: Any?): String = when (v) {
            null -> "null"

            is JSONObject -> v.keys().asSequence().sorted().joinToString(",", "{", "}") { key ->
                "\"$key\":${canonical(v.opt(key))}"
            }

            is JSONArray -> (0 until v.length()).joinToString(",", "[", "]") { index ->
                canonical(v.opt(index))
            }

            is Number -> v.toDouble().let {
                // Whole finite numbers print without a fraction so 2 and 2.0 both give "2"; 2.5
                // stays "2.5".
                if (it == floor(it) && it.isFinite()) it.toLong().toString() else it.toString()
            }

            is String -> "\"$v\""

            else -> v.toString()
        }

        /** The line trimmed, with each run of whitespace as one space. */
        fun normalize(line: String): String = line.trim().replace(Regex("\\s+"), " ")

        /** The enabled, non-technical crontab lines of the document, normalized. */
        fun managed(doc: ConfDocument): Set<String> = doc.crontab
            .mapNotNull(Crontab::parseLine)
            .filter { it.enabled && !it.technical }

            .map { normalize(it.line) }
            .toSet()

        /**
         * Six characters from a 32-character alphabet that lacks l, o, 0 and 1, i.e. 32^6 = 1 073
         * 741 824 possible tokens.
         */
        fun newRequest() = (1..6).map { TOKEN_CHARS.random() }.joinToString("")

        /** The changes with the keys listed below first, in that order. */
        fun ordered(changes: Map<String, String>): LinkedHashMap<String, String> {

            val modeKeys = listOf(
                "mission",

                "motion_night", "motion_mode", "motion_mode_night",
                "motion_period", "motion_period_night",

                "image_rotation", "motion_capture",
                "smart_read_plates",
            )

            // sortedBy is stable, so keys not listed keep their input order after the listed ones.
            return changes.entries

                .sortedBy { (key, _) -> modeKeys.indexOf(key).takeIf { it >= 0 } ?: modeKeys.size }
                .associateTo(LinkedHashMap()) { it.key to it.value }

        }
    }
}
