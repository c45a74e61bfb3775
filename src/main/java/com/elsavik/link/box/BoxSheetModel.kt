package com.elsavik.link.box

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elsavik.link.R
import com.elsavik.link.backend.BackendSession
import com.elsavik.link.boxlink.BoxApi
import com.elsavik.link.boxlink.BoxSession
import com.elsavik.link.config.CommandChannel
import com.elsavik.link.config.CronJob
import com.elsavik.link.config.Crontab
import com.elsavik.link.fleet.BackendApi
import com.elsavik.link.fleet.FleetBox
import com.elsavik.link.fleet.FleetStore
import com.elsavik.link.fleet.PhotoLibrary
import com.elsavik.link.stats.ServiceLevel
import com.elsavik.link.stats.StatsDocument
import com.elsavik.link.stats.StatsInsights
import com.elsavik.link.stats.StatsParser
import com.elsavik.link.stats.StatsRepository
import com.elsavik.link.util.AppLog
import com.elsavik.link.util.UserAction
import com.elsavik.link.util.logIfAbandoned
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/**
 * One box's sheet: its backend record and .stats reports, the jobs and config read
 * straight from the box over the direct link, the refresh round-trip (direct or by SMS)
 * and the firmware update.
 */
class BoxSheetModel : ViewModel() {

    data class State(
        val deviceId: Int = 0,
        val box: FleetBox? = null,
        val loading: Boolean = false,
        /** When the sheet was last loaded; a non-forced load of the same box is skipped once set. */
        val loadedAt: Long = 0,
        val error: String? = null,
        /** Recent-first series of daily reports. */
        val dailies: List<StatsDocument> = emptyList(),
        val instant: StatsDocument? = null,
        /** Index into [days]: 0 is the newest page. */
        val selectedDay: Int = 0,
        /** Photos shot by this box today; null until answered. */
        val photosToday: Int? = null,
        /** The last count failed — "no answer" rather than "nothing today". */
        val photosTodayFailed: Boolean = false,
        /** The box's commercial offer, as the backend names it. */
        val forfaitIri: String? = null,
        val refresh: Refresh = Refresh.Idle,
        /** Read from the box over its own link; null without the direct link. */
        val localJobs: List<CronJob>? = null,
        /** `values` of the box's local config; `mission` is read from it. */
        val localConfig: Map<String, String>? = null,
    ) {
        val latestDaily: StatsDocument? get() = dailies.firstOrNull()
        /**
         * The newer of the last daily and the instant report, by report date.
         */
        val latest: StatsDocument? get() = listOfNotNull(latestDaily, instant).maxByOrNull { it.currentStatsDate }
        /**
         * Like [latest], but an instant report only counts when it carries state.
         */
        val stateDoc: StatsDocument? get() = listOfNotNull(latestDaily, instant?.takeIf { it.carriesState }).maxByOrNull { it.currentStatsDate }

        /** The instant report as its own day page, when it carries hourly data and
         *  belongs to a later day than the last daily. */
        val today: StatsDocument? get() = instant?.takeIf { inst ->
            !inst.carriesState && inst.report.hourly.isNotEmpty() &&
                latestDaily.let { daily -> daily == null || StatsInsights.dayStart(daily) < StatsInsights.dayStart(inst) }
        }

        /** The day pages: today first, then the dailies. */
        val days: List<StatsDocument> get() = listOfNotNull(today) + dailies

        /** [days] at [selectedDay]. */
        val selected: StatsDocument? get() = days.getOrNull(selectedDay)

        val tNumber: String get() = "T-$deviceId"

        /** The mission: the box's own config value when read, else from the latest report. */
        val mission: ServiceLevel.Mission get() = ServiceLevel.mission(latest, localConfig?.get("mission"))

        /** The box's own jobs when read over its link, else the schedule from the latest report. */
        val jobs: List<CronJob> get() = localJobs ?: latest?.let { Crontab.fromStats(it, latestDaily) } ?: emptyList()
    }

    /** What "Refresh" gets out of the box for this tap. */
    sealed class Refresh {
        object Idle : Refresh()
        /** The previous round started [sinceS] s ago; only the server is re-read. */
        data class Throttled(val sinceS: Long, val retryInS: Long) : Refresh()
        /** No direct link and no SMS route: nothing is sent. */
        data object NoChannel : Refresh()
        /** The [commands] are being sent over [channel]. */
        data class Sending(val channel: CommandChannel.Channel, val commands: List<String>) : Refresh()
        /**
         * [elapsedMs] counts from the moment the commands started going out.
         */
        data class Waiting(val elapsedMs: Long, val channel: CommandChannel.Channel, val commands: List<String>) : Refresh()
        data class Arrived(val seconds: Long, val statsType: String) : Refresh()
        /** Nothing arrived in time over [channel]. */
        data class Timeout(val seconds: Long, val channel: CommandChannel.Channel) : Refresh()
        data class Failed(val reason: String) : Refresh()

        /**
         * Only these two states block [dismissRefresh].
         */
        val inProgress: Boolean get() = this is Sending || this is Waiting
    }

    /** The firmware update, as the sheet shows it; kept apart from [Refresh]. */
    sealed class FirmwareUpdate {
        object Idle : FirmwareUpdate()
        /** The update command is being sent. */
        data class Sending(val offer: BoxFirmware.Offer) : FirmwareUpdate()
        /** Waiting for a report that shows [target]. */
        data class Waiting(val part: BoxFirmware.Part, val target: String, val elapsedMs: Long, val queued: Boolean) : FirmwareUpdate()
        /**
         * [seconds] counts from the send. [version] is the target when the report did not name
         * one.
         */
        data class Done(val part: BoxFirmware.Part, val version: String, val seconds: Long) : FirmwareUpdate()
        /** No report showed [target] in time; [version] is what the last report says. */
        data class NotYet(val part: BoxFirmware.Part, val target: String, val version: String?) : FirmwareUpdate()
        /** The command was not sent. */
        data class Failed(val part: BoxFirmware.Part, val reason: String) : FirmwareUpdate()
    }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    private val _firmware = MutableStateFlow<FirmwareUpdate>(FirmwareUpdate.Idle)
    val firmware: StateFlow<FirmwareUpdate> = _firmware

    private var refreshJob: Job? = null
    private var loadJob: Job? = null
    private var firmwareJob: Job? = null

    /** Epoch ms of the last round-trip that asked the box for something. */
    private var lastRoundAt = 0L

    fun load(ctx: Context, deviceId: Int, force: Boolean = false) {
        val cur = _state.value
        val same = cur.deviceId == deviceId
        // A non-forced call for the same box is dropped while it loads or once it has loaded. A
        // different box, or force, always goes on.
        if (same && !force && (cur.loading || cur.loadedAt > 0)) return
        // A running load of the same box is joined, unless this one is forced: then it replaces it.
        // A running load of another box is always replaced.
        val running = loadJob
        if (running != null && running.isActive) {
            if (same && !force) return
            // Cancelling ends the child launches of the old load too, because they run inside its
            // job.
            loadJob?.cancel(CancellationException("superseded by a forced reload"))
        }
        _state.update {
            if (same) it.copy(loading = true, error = null)
            else State(deviceId = deviceId, box = FleetStore.state.value.boxes.find { b -> b.id == deviceId }, loading = true)
        }
        val since = System.currentTimeMillis()
        loadJob = viewModelScope.launch {
            // Runs alongside the stats reads, and its failure does not touch [State.error].
            launch { loadBox(deviceId) }
            try {
                val dailies = StatsRepository.dailies(ctx, deviceId, DAILIES)
                val latest = StatsRepository.latest(ctx, deviceId)
                _state.update { it.copy(loading = false, loadedAt = System.currentTimeMillis(), dailies = dailies,
                    instant = latest?.takeUnless { d -> d.isDaily } ?: it.instant) }
                AppLog.d(LOG, "T-$deviceId sheet loaded in ${System.currentTimeMillis() - since} ms")
            } catch (e: CancellationException) {
                // Rethrown so a forced reload's cancel ends this job instead of showing as an
                // error.
                throw e
            } catch (e: Throwable) {
                _state.update { it.copy(loading = false, error = e.message ?: e.javaClass.simpleName) }
            }
            // Started after the reports are in, so [State.latest] can supply the box's time zone.
            // On a stats failure it falls back to the device zone.
            launch { countPhotosToday(deviceId) }
        }.logIfAbandoned(LOG, "T-$deviceId sheet load")
    }

    /** The box's backend record and its commercial offer; a failure is only logged. */
    private suspend fun loadBox(deviceId: Int) {
            try {
                val box = BackendApi.fleet(listOf(deviceId)).firstOrNull()
                val forfaitIri = BackendApi.forfaitIri(deviceId)
                _state.update { it.copy(box = box ?: it.box, forfaitIri = forfaitIri) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                AppLog.w(LOG, "T-$deviceId box: ${e.javaClass.simpleName}: ${e.message}")
            }
    }

    /**
     * Counts this box's photos since midnight in the box's time zone (the device's when no
     * report names one). A failure only sets [State.photosTodayFailed].
     */
    private suspend fun countPhotosToday(deviceId: Int) {
        // Taken once, from the report shown when counting starts.
        val zone = _state.value.latest?.let { StatsInsights.zone(it) } ?: TimeZone.getDefault()
        try {
            // One row is enough: only the total is kept.
            val count = PhotoLibrary.day(deviceId, System.currentTimeMillis(), zone, size = 1).total
            _state.update { it.copy(photosToday = count, photosTodayFailed = false) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            AppLog.w(LOG, "T-$deviceId photos today: ${e.javaClass.simpleName}")
            _state.update { it.copy(photosTodayFailed = true) }
        }
    }

    /** Selects a day page, clamped to the available days. */
    fun selectDay(index: Int) {
        // The upper bound is at least 0 because coerceIn throws when the maximum is below the
        // minimum. With no days, max(−1, 0) = 0 keeps index 0, and [State.selected] is then null.
        _state.update { it.copy(selectedDay = index.coerceIn(0, (it.days.size - 1).coerceAtLeast(0))) }
    }

    // ------------------------------------------------------------------
    // The direct link: straight to the box while its Wifi is here.
    // ------------------------------------------------------------------

    /** True when the direct link is open to this box. */
    val directUsable: Boolean get() = BoxSession.configurationApi(_state.value.deviceId) != null

    /**
     * The direct link wins over SMS. SMS needs a loaded box and a backend login.
     */
    fun channel(): CommandChannel.Channel? =
        if (directUsable) CommandChannel.Channel.DIRECT
        else if (_state.value.deviceId > 0 && BackendSession.isLoggedIn()) CommandChannel.Channel.SMS
        else null

    /** Whether the backend record names a site for this box. */
    private val assigned: Boolean get() = _state.value.box?.siteName != null

    fun channelLabel(ctx: Context): String = when (channel()) {
        CommandChannel.Channel.DIRECT -> ctx.getString(R.string.settings_channel_direct)
        CommandChannel.Channel.SMS -> ctx.getString(R.string.settings_channel_sms)
        null -> ctx.getString(R.string.settings_channel_none)
    }

    // ------------------------------------------------------------------
    // The box's own config and jobs, read over the direct link.
    // ------------------------------------------------------------------

    /** Sends over the current channel; fails when there is none. */
    suspend fun send(ctx: Context, command: String): CommandChannel.Outcome {
        return CommandChannel.send(ctx, command, channel() ?: return CommandChannel.Outcome.Failed(
            ctx.getString(R.string.settings_channel_none)), _state.value.deviceId, assigned)
    }

    /** Reads the box's jobs and config over the direct link; clears them without it. */
    fun loadLocal() {
        if (!directUsable) { _state.update { it.copy(localJobs = null, localConfig = null) }; return }
        // Without a session API nothing is read, and the state is left as it was.
        val api = BoxSession.api ?: return
        viewModelScope.launch {
            try {
                val tasks = fetchTasks(api)
                // Either read failing keeps the previous local jobs and config, since nothing is
                // written until both succeed.
                val config = fetchConfig(api)
                // A config without `values` gives an empty map, so [State.mission] falls back to
                // the report.
                val values = config.optJSONObject("values") ?: JSONObject()
                val cfg = values.keys().asSequence().associateWith { key -> values.optString(key) }
                _state.update { it.copy(localJobs = Crontab.fromLocalTasks(tasks), localConfig = cfg) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                AppLog.w(LOG, "local read: ${e.javaClass.simpleName}: ${e.message}")
            }
        }
    }

    // ------------------------------------------------------------------
    // The firmware update.
    // ------------------------------------------------------------------

    fun startUpdate(ctx: Context, offer: BoxFirmware.Offer) {
        // Only one update is followed at a time. A second tap while one runs is ignored.
        if (firmwareJob?.isActive == true) return
        // The application context is used because the job can outlive the screen that started it.
        val app = ctx.applicationContext
        val deviceId = _state.value.deviceId
        val action = UserAction("Firmware", "${offer.part.label} ${offer.installed} → ${offer.target} on T-$deviceId")
        firmwareJob = viewModelScope.launch {
            _firmware.value = FirmwareUpdate.Sending(offer)
            // Taken before the send. It starts the 30-minute window and is the time reports are
            // awaited from.
            val sentAt = System.currentTimeMillis()
            val result = send(app, offer.command)
            // A refused send remembers nothing, so [resumeUpdate] finds no pending update.
            if (result is CommandChannel.Outcome.Failed) {
                action.failed(result.reason)
                _firmware.value = FirmwareUpdate.Failed(offer.part, result.reason)
                return@launch
            }
            when (result) {
                is CommandChannel.Outcome.Queued -> action.done("“${offer.command}” queued by SMS (${result.reference})")
                is CommandChannel.Outcome.Executed -> action.done("“${offer.command}” sent over the link: ${result.response.take(80)}")
                else -> Unit
            }
            // Remembered before following, so a sheet closed mid-wait can re-attach through
            // [resumeUpdate]. A failed send returns earlier and leaves nothing to resume.
            BoxFirmware.remember(app, deviceId, BoxFirmware.Pending(offer.part, offer.target, sentAt))
            follow(app, deviceId, offer.part, offer.target, sentAt)
        }.also { it.logIfAbandoned("Firmware", "update T-$deviceId") }
    }

    /** Re-attach to a pending update after the sheet was closed. Nothing is sent again. */
    fun resumeUpdate(ctx: Context) {
        if (firmwareJob?.isActive == true) return
        val app = ctx.applicationContext
        val deviceId = _state.value.deviceId
        val pending = BoxFirmware.pending(app, deviceId) ?: return
        firmwareJob = viewModelScope.launch {
            follow(app, deviceId, pending.part, pending.target, pending.sentAtMs)
        }
    }

    /**
     * Waits for a report showing [target] — until 30 minutes after [sentAt], but at least
     * one more minute — then says which version the box runs. The pending update is
     * forgotten once it arrived or the 30 minutes are over.
     */
    private suspend fun follow(app: Context, deviceId: Int, part: BoxFirmware.Part, target: String, sentAt: Long) {
        // Sent 10 min ago: 30 − 10 = 20 min of waiting left. Sent 40 min ago: −10 is raised to 1
        // min, so a resumed update still gets one more look.
        val remaining = (BoxFirmware.WAIT_MS - (System.currentTimeMillis() - sentAt)).coerceAtLeast(60_000L)
        val arrived = StatsRepository.awaitStats(app, deviceId, sentAt, remaining, 20_000,
            until = { doc -> BoxFirmware.installed(doc, part) == target },
            onPoll = { _ -> _firmware.value = FirmwareUpdate.Waiting(part, target, System.currentTimeMillis() - sentAt,
                channel() == CommandChannel.Channel.SMS) })
        if (arrived != null) {
            val seconds = (System.currentTimeMillis() - sentAt) / 1000
            val now = BoxFirmware.installed(arrived, part)
            AppLog.i("Firmware", "T-$deviceId now runs ${part.label} $now (${seconds}s after the update was sent)")
            // When the version cannot be read back from the arrived report, the awaited target is
            // shown.
            _firmware.value = FirmwareUpdate.Done(part, now ?: target, seconds)
            BoxFirmware.forget(app, deviceId)
            FleetStore.noteIdentity(deviceId, arrived)
            // Only a newer non-daily replaces the shown instant. A daily is left to the forced
            // reload below.
            _state.update { it.copy(instant = listOfNotNull(arrived.takeUnless { d -> d.isDaily }, it.instant).maxByOrNull { d -> d.currentStatsDate }) }
            load(app, deviceId, force = true)
            return
        }

        // Window closed with the old version on board — or still no report at all. Tell
        // which: the difference is the whole diagnosis.
        val current = try {
            StatsRepository.latest(app, deviceId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
        val version = current?.let { BoxFirmware.installed(it, part) }
        AppLog.w("Firmware", "T-$deviceId: no report of ${part.label} $target in time; the last .stats says ${version ?: "nothing"}")
        _firmware.value = FirmwareUpdate.NotYet(part, target, version)
        // Before 30 minutes the pending update stays remembered, so [resumeUpdate] can follow it
        // again. After that it is dropped.
        if (System.currentTimeMillis() - sentAt >= BoxFirmware.WAIT_MS) BoxFirmware.forget(app, deviceId)
    }

    /** Clears the firmware state unless an update is still being followed. */
    fun dismissFirmware() {
        // While an update is followed its state stays on screen.
        if (firmwareJob?.isActive != true) _firmware.value = FirmwareUpdate.Idle
    }

    fun refresh(ctx: Context) {
        // A second tap during a round starts nothing, not even a server reread.
        if (refreshJob?.isActive == true) {
            AppLog.d(LOG, "T-${_state.value.deviceId}: refresh asked while one runs — ignored")
            return
        }
        val deviceId = _state.value.deviceId
        // 0 is the default of an unloaded State, so there is no box to ask.
        if (deviceId <= 0) return
        val now = System.currentTimeMillis()
        val sinceS = (now - lastRoundAt) / 1000
        // The throttle applies only without a direct link.
        if (!directUsable && lastRoundAt > 0 && now - lastRoundAt < COOLDOWN_MS) {
            AppLog.i(LOG, "tap 'Refresh T-$deviceId' → throttled ($sinceS s since the last round), server re-read only")
            _state.update { it.copy(refresh = Refresh.Throttled(sinceS, (COOLDOWN_MS - (now - lastRoundAt)) / 1000)) }
            load(ctx, deviceId, force = true)
            return
        }
        val channel = channel()
        if (channel == null) {
            AppLog.i(LOG, "tap 'Refresh T-$deviceId' → no channel to the box, server re-read only")
            _state.update { it.copy(refresh = Refresh.NoChannel) }
            load(ctx, deviceId, force = true)
            return
        }
        // Set before anything is sent, so a failed round still counts toward the cooldown.
        lastRoundAt = now
        val action = UserAction(LOG, "Refresh T-$deviceId via $channel")
        if (channel == CommandChannel.Channel.DIRECT) {
            refreshJob = viewModelScope
                .launch { refreshDirect(ctx, deviceId, now, action) }.let { action.follow(it) }
            return
        }
        refreshJob = viewModelScope.launch {
            val commands = mutableListOf("send stat")
            if (dailyOverdue(now)) commands += "send daily"
            _state.update { it.copy(refresh = Refresh.Sending(channel, commands)) }
            // Reports are awaited from this moment, after the Sending state and before the first
            // command.
            val asked = System.currentTimeMillis()
            for (command in commands) {
                // The first refused command stops the rest. Commands before it have already gone
                // out.
                when (val r = CommandChannel.send(ctx, command, channel, deviceId, assigned)) {
                    is CommandChannel.Outcome.Failed -> {
                        action.failed("'$command' refused: ${r.reason}")
                        _state.update { it.copy(refresh = Refresh.Failed(r.reason)) }
                        load(ctx, deviceId, force = true)
                        return@launch
                    }
                    else -> AppLog.i(LOG, "T-$deviceId refresh: '$command' via $channel → $r")
                }
            }
            _state.update { it.copy(refresh = Refresh.Waiting(0, channel, commands)) }
            // 90 s over the direct link, 4 minutes otherwise.
            val timeout = if (channel == CommandChannel.Channel.DIRECT) 90_000L else 4 * 60_000L
            val doc = StatsRepository.awaitStats(ctx, deviceId, asked, timeout, 8_000,
                onPoll = { elapsed -> _state.update { it.copy(refresh = Refresh.Waiting(elapsed, channel, commands)) } })
            val seconds = (System.currentTimeMillis() - asked) / 1000
            if (doc == null) {
                action.failed("no .stats within ${seconds} s")
                _state.update { it.copy(refresh = Refresh.Timeout(seconds, channel)) }
            } else {
                action.done("${doc.statsType} .stats arrived")
                // An instant report replaces the shown one at once; a daily is left to the
                // server read below.
                _state.update { it.copy(
                    refresh = Refresh.Arrived(seconds, doc.statsType),
                    instant = if (doc.isDaily) it.instant else doc)
                }
            }
            // Reread on arrival and on timeout alike, so dailies and the backend record follow.
            load(ctx, deviceId, force = true)
        }.let { action.follow(it) }
    }

    /**
     * The reading over the link: the report the box writes itself, then 'send daily' only
     * when the last daily is missing or older than 26 h.
     */
    private suspend fun refreshDirect(ctx: Context, deviceId: Int, now: Long, action: UserAction) {
        // The link may have gone between [channel] and now.
        val api = BoxSession.configurationApi(deviceId) ?: run {
            action.failed("link to T-$deviceId gone")
            _state.update { it.copy(refresh = Refresh.NoChannel) }
            return
        }
        val channel = CommandChannel.Channel.DIRECT
        _state.update { it.copy(refresh = Refresh.Sending(channel, listOf(READ_REPORT))) }
        val t0 = System.currentTimeMillis()
        try {
            val file = fetchStatsFile(api)
            // Parsed off the main thread, like the read above it.
            val doc = parseBoxStats(file)
            val seconds = (System.currentTimeMillis() - t0) / 1000
            action.done("${doc.statsType} report read from the box (${file.text.length} chars, ${System.currentTimeMillis() - t0} ms)")
            _state.update { it.copy(
                refresh = Refresh.Arrived(seconds, doc.statsType),
                instant = if (doc.isDaily) it.instant else doc) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            action.failed(e)
            _state.update { it.copy(refresh = Refresh.Failed(e.message ?: e.javaClass.simpleName)) }
        }
        // Missing or older than 26 h: ask for a new daily.
        if (dailyOverdue(now)) {
            val r = CommandChannel.send(ctx, "send daily", channel, deviceId, assigned)
            AppLog.i(LOG, "T-$deviceId refresh: 'send daily' over the link (last daily missing or > 26 h) → $r")
        }
        load(ctx, deviceId, force = true)
    }

    /** Reads the box's tasks off the main thread. */
    private suspend fun fetchTasks(api: BoxApi) = withContext(Dispatchers.IO) { api.tasks() }

    /** Reads the box's config off the main thread. */
    private suspend fun fetchConfig(api: BoxApi) = withContext(Dispatchers.IO) { api.config() }

    /** Reads the stats file from the box off the main thread. */
    private suspend fun fetchStatsFile(api: BoxApi) = withContext(Dispatchers.IO) { api.file("stats") }

    /** Parses the stats file read from the box off the main thread. */
    private suspend fun parseBoxStats(file: BoxApi.BoxFile) = withContext(Dispatchers.IO) { StatsParser.parse(file.text) }

    fun dismissRefresh() {
        // A round still sending or waiting cannot be dismissed.
        if (!_state.value.refresh.inProgress) _state.update { it.copy(refresh = Refresh.Idle) }
    }

    /** True when there is no daily yet or the last one is older than [DAILY_OVERDUE_MS]. */
    private fun dailyOverdue(now: Long): Boolean {
        val latestDaily = _state.value.latestDaily ?: return true
        // Daily dated 27 h before now: 27 h > 26 h, so overdue. At 25 h it is not.
        return now - latestDaily.currentStatsDate > DAILY_OVERDUE_MS
    }

    private companion object {
        const val LOG = "Sheet"
        /**
         * Minimum gap between two round-trips when the direct link is not open.
         */
        const val COOLDOWN_MS = 2 * 60_000L
        /** Age after which a new daily is asked for. */
        const val DAILY_OVERDUE_MS = 26 * 60 * 60_000L
        /** How many daily reports the sheet reads. */
        const val DAILIES = 7
        /** Shown as the command of a direct read. */
        private const val READ_REPORT = "read report"
    }
}
