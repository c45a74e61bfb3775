/*
 * Shows a box's health page by collecting BoxSheetModel's state while the view is at least
 * STARTED, then redrawing every section from each emitted State. render sets the shared status
 * line and passes the same state and its mission to the section renderers in turn: mode banner and
 * service level, capture plan, freshness stamps, current-value tiles, yesterday's record, and the
 * history charts. The mission decides which sections and tiles appear. Capture-scheduling missions
 * get the plan and expected-versus-received photo counts, while motion-detecting ones get trigger
 * and detection figures. Tile builders return label, value and (detail, colour resource) triples,
 * which renderNow lays out two per row. Hourly charts and daily trends are rebuilt only when
 * chartsFor or trendsFor no longer match the state, and both markers are reset on swipe refresh
 * and in onDestroyView.
 */
package com.elsavik.link.box.ui

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.elsavik.link.R
import com.elsavik.link.box.BoxSheetModel
import com.elsavik.link.config.CronJob
import com.elsavik.link.config.Crontab
import com.elsavik.link.databinding.FragmentBoxHealthBinding
import com.elsavik.link.databinding.ItemChartBinding
import com.elsavik.link.databinding.ItemCronJobBinding
import com.elsavik.link.databinding.ItemKvBinding
import com.elsavik.link.databinding.ItemStatusTileBinding
import com.elsavik.link.fleet.Ago
import com.elsavik.link.fleet.Labels
import com.elsavik.link.stats.BoxHealth
import com.elsavik.link.stats.HourlyEntry
import com.elsavik.link.stats.MotionQuota
import com.elsavik.link.stats.MotionReport
import com.elsavik.link.stats.ServiceLevel
import com.elsavik.link.stats.StatsDocument
import com.elsavik.link.stats.StatsInsights
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Box health page: mode, capture plan, current readings, yesterday's record and history,
 * all taken from [BoxSheetModel].
 */
class BoxHealthFragment : Fragment() {
    /**
     * Owned by the view lifecycle: set in onCreateView and cleared in onDestroyView. The binding
     * getter throws outside that window, so every render path must run only while the view exists,
     * which the view-lifecycle collection in onViewCreated keeps to.
     */
    private var _binding: FragmentBoxHealthBinding? = null
    private val binding get() = _binding!!

    /**
     * Scoped to the host activity, so it outlives this fragment's view, and every fragment of that
     * activity that asks for it gets the same instance and state.
     */
    private val model: BoxSheetModel by activityViewModels()

    /** Stats date the hourly charts were last drawn for. */
    private var chartsFor: Long = -1

    /** Number of daily documents the trends were last drawn for. */
    private var trendsFor: Int = -1

    /**
     * Inflated without attaching; the framework adds the returned root to the container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentBoxHealthBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Technical details are toggled by the details button.
        binding.btnDetails.setOnClickListener {
            // The button label follows the new visibility, so the two can't drift apart however
            // often it is tapped.
            binding.technicalDetails.isVisible = !binding.technicalDetails.isVisible
            binding.btnDetails.text =
                if (binding.technicalDetails.isVisible) "Hide details" else "Box details"
        }
        // Only the spinner's colours are set here; its visibility is driven by render from the
        // loading and refresh flags.
        binding.swipe.setColorSchemeResources(R.color.accent)
        binding.swipe.setProgressBackgroundColorSchemeResource(R.color.dark_section)
        binding.swipe.setOnRefreshListener {
            // Clearing both markers forces renderHistory to rebuild charts and trends on the next
            // render, even when the stats date and day count are unchanged.
            chartsFor = -1
            trendsFor = -1
            model.refresh(requireContext())
        }
        // Unlike the swipe, this keeps chartsFor and trendsFor, so charts are redrawn only if the
        // refreshed data changes the stats date or day count.
        binding.btnRefresh.setOnClickListener { model.refresh(requireContext()) }

        // Launched in the view's lifecycle scope, so the collection is cancelled with the view and
        // never touches a cleared binding.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Each emitted State redraws the whole page. Collection stops when the view drops
                // below STARTED and restarts when it returns, so nothing renders while the page is
                // stopped.
                model.state.collect { render(it) }
            }
        }
    }

    private fun render(s: BoxSheetModel.State) {
        // The spinner covers both the first load and a running refresh. Disabling the button
        // during a refresh means a second request can't be started from it.
        binding.swipe.isRefreshing = s.loading || s.refresh.inProgress
        binding.btnRefresh.isEnabled = !s.refresh.inProgress

        // The status line is visible by default and hidden only in the last branch. Branch order
        // sets precedence: loading wins over an error, which wins over missing stats. For example,
        // a state that is loading and also carries an error shows only the loading text.
        binding.tvStatus.isVisible = true
        binding.tvStatus.text = when {
            s.loading -> getString(R.string.sheet_loading)
            s.error != null -> getString(R.string.sheet_error, s.error)
            s.latest == null -> getString(R.string.sheet_no_stats)
            else -> {
                // Hiding the view is a side effect inside the when. The empty string it yields is
                // what the hidden view holds.
                binding.tvStatus.isVisible = false
                ""
            }
        }

        // The mission decides which sections apply.
        val mission = s.mission

        // Every section is redrawn on each emission, even when its inputs did not change. Only the
        // charts and trends inside renderHistory are guarded by markers.
        renderMode(s, mission)
        renderCron(s, mission)
        renderFresh(s)
        renderNow(s, mission)
        renderYesterday(s)
        renderHistory(s)
    }

    // ---- Mode banner ----------------------------------------------------------------

    private fun renderMode(s: BoxSheetModel.State, mission: ServiceLevel.Mission) {
        val ctx = requireContext()
        val doc = s.stateDoc
        // Stays null when there is no state document. That null is passed straight to the Labels
        // calls, which accept it.
        val mode = doc?.report?.box?.mode

        binding.tvMode.text = Labels.mode(ctx, mode)
        val colour = ContextCompat.getColor(ctx, Labels.modeColor(mode))
        binding.tvMode.setTextColor(colour)
        // Keeps the RGB part of the mode colour and replaces its alpha byte with 0x2E, giving a
        // translucent badge of the same hue. mutate() stops the tint from leaking into other views
        // that share the same background drawable.
        binding.tvMode.background?.mutate()?.setTint((colour and 0x00FFFFFF) or 0x2E000000)
        binding.tvSubMode.text =
            getString(R.string.sheet_mission_label, Labels.mission(ctx, mission))
        val missionHint = Labels.missionHint(ctx, mission)
        // The mission hint line disappears entirely when Labels has no hint for this mission,
        // rather than leaving an empty gap.
        binding.tvMissionHint.isVisible = missionHint != null
        binding.tvMissionHint.text = missionHint ?: ""
        binding.tvModeHint.text = Labels.modeHint(ctx, mode) ?: ""

        // The mode source names the document's stats type and its stats date in the document's own
        // zone. It is blank when there is no state document.
        binding.tvModeSource.text = doc?.let {
            getString(
                R.string.sheet_mode_source, it.statsType,
                Ago.dateTimeFr(it.currentStatsDate, StatsInsights.zone(it)),
            )
        } ?: ""

        // The service level combines the latest stats, the latest daily record, the last photo
        // time (0 when no photo is known) and a health diagnosis of the state document against the
        // daily history. The diagnosis is null when there is no state document.
        val assessment = ServiceLevel.assess(
            doc = s.latest,
            daily = s.latestDaily,
            lastPhotoAt = s.box?.lastPhoto?.takenAt ?: 0L,
            health = doc?.let { BoxHealth.diagnose(it, history = s.dailies) },
        )
        // There is no else branch, so every Level value must map to a colour here for this when to
        // compile.
        val stateColour = when (assessment.level) {
            ServiceLevel.Level.GREEN -> R.color.state_ok
            ServiceLevel.Level.ORANGE -> R.color.state_warning
            ServiceLevel.Level.RED -> R.color.state_error
        }
        // The label uses the mission carried by the assessment, not the mission argument passed to
        // this method.
        binding.tvService.text = "● ${ServiceLevel.missionLabel(assessment.mission)} · " +
                ServiceLevel.levelLabel(assessment.level)
        binding.tvService.setTextColor(ContextCompat.getColor(ctx, stateColour))
        binding.tvServiceReasons.isVisible = assessment.reasons.isNotEmpty()
        // Reasons are shown one per line, each behind a bullet. The view is hidden when the list
        // is empty.
        binding.tvServiceReasons.text = assessment.reasons.joinToString("\n") { "• $it" }
    }

    // ---- Capture plan / cron ---------------------------------------------------------

    private fun renderCron(s: BoxSheetModel.State, mission: ServiceLevel.Mission) {
        // Only missions that schedule captures show the capture plan.
        binding.sectionCron.isVisible = mission.schedulesCaptures
        // Returns after hiding the section, so non-scheduling missions do no timeline, row or
        // capture-count work.
        if (!mission.schedulesCaptures) return

        val ctx = requireContext()
        // Schedule times are computed in the box's zone when stats exist, otherwise in the
        // device's default zone.
        val zone = s.latest?.let { StatsInsights.zone(it) } ?: TimeZone.getDefault()
        val now = System.currentTimeMillis()
        // Midnight of the current day in that zone. It anchors the timeline, the next-run
        // formatting and the daily capture count.
        val dayStart = StatsInsights.midnight(now, zone)

        // Motion-detecting missions hide their motion-switch job.
        val visibleJobs = s.jobs.filterNot { mission.detectsMotion && it.isMotionSwitch() }
        // The timeline and the rows below use the same filtered list, so a hidden motion-switch
        // job appears in neither.
        binding.timeline.setJobs(visibleJobs, dayStart, zone, now)

        // Rows are rebuilt from scratch on each render, so old rows never stack up.
        binding.jobsContainer.removeAllViews()
        if (visibleJobs.isEmpty()) {
            // With no visible jobs, the expected-day line carries the empty message, and the
            // capture count is skipped by the return.
            binding.tvExpectedDay.text = getString(R.string.sheet_cron_empty)
            return
        }
        // Yesterday's per-job results from the daily record. This is an empty list when there is
        // no daily, so every row falls back to the "none" text.
        val yesterday = s.latestDaily?.report?.activity?.jobs.orEmpty()
        for (job in visibleJobs) {
            val row = ItemCronJobBinding.inflate(LayoutInflater.from(ctx), binding.jobsContainer, false)
            row.tvSchedule.text = jobTitle(job)
            row.tvCommand.text = job.line
            row.jobColor.setBackgroundColor(jobColour(job))

            // A next run is computed only for enabled jobs whose expression parsed. Disabled or
            // unparsed jobs show the "no next run" text.
            val nextMs = if (job.enabled) job.expression?.next(now, zone) else null
            val nextText = nextMs?.let {
                // Measured from midnight, not from now. With midnight at 00:00, a run at 23:30 is
                // 23.5 h in and shows only the clock, while one at 08:00 tomorrow is 32 h in and
                // shows date and time.
                val `when` = if (it - dayStart < 24 * 3_600_000L) Ago.clockFr(it, zone)
                else Ago.dateTimeFr(it, zone)
                getString(R.string.sheet_cron_next, `when`)
            } ?: getString(R.string.sheet_cron_next_none)

            // Matching tries schedule plus exact command first, then schedule plus family. A job
            // whose command changed but whose family and schedule did not still finds yesterday's
            // counts.
            val yesterdayJob = yesterday.firstOrNull { it.cron == job.schedule && it.command == job.command }
                ?: yesterday.firstOrNull { it.cron == job.schedule && it.family == job.family }
            // Missing counts read as 0 and a missing status as a dash, so a matched job always
            // yields a full line.
            val yesterdayText = yesterdayJob?.let {
                getString(
                    R.string.sheet_cron_yesterday,
                    it.executed ?: 0, it.expected ?: 0, it.failed ?: 0, it.lastStatus ?: "—",
                )
            } ?: getString(R.string.sheet_cron_yesterday_none)

            // Only the flags that apply are kept: disabled and technical appear only when true,
            // followed by next-run and yesterday texts, joined by dots.
            row.tvMeta.text = listOfNotNull(
                if (!job.enabled) getString(R.string.sheet_cron_disabled) else null,
                if (job.technical) getString(R.string.sheet_cron_technical) else null,
                nextText,
                yesterdayText,
            ).joinToString(" · ")
            // Disabled jobs stay listed but dimmed to half opacity.
            row.root.alpha = if (job.enabled) 1f else 0.5f
            binding.jobsContainer.addView(row.root)
        }

        // The day's capture count is taken over the visible jobs only, so hidden motion-switch
        // jobs don't add to it.
        binding.tvExpectedDay.text =
            getString(R.string.sheet_cron_expected_day, Crontab.capturesPerDay(visibleJobs, dayStart, zone))
    }

    // Captures read as schedule, kind, camera, size and post step; other jobs as schedule and command.
    private fun jobTitle(job: CronJob): String {
        // Uses the expression's own description when it parsed, otherwise the raw schedule text.
        val schedule = job.expression?.describe() ?: job.schedule
        // Non-capture jobs stop here with schedule and command; only captures get the kind and
        // camera breakdown.
        if (!job.isCapture()) return "$schedule · ${job.command}"
        // Only "video" and "burst" are named kinds; any other family, null included, reads as
        // photo.
        val kind = when (job.family) {
            "video" -> "video"
            "burst" -> "burst"
            else -> "photo"
        }
        // Null parts are dropped. For example, a burst job with camera, size and post all null
        // reads "<schedule> · burst", and with size 2 it reads "<schedule> · burst · size 2".
        val detail = listOfNotNull(kind, job.camera, job.size?.let { "size $it" }, job.post)
        return "$schedule · ${detail.joinToString(" · ")}"
    }

    /**
     * The first matching case wins. A disabled job is neutral whatever its family, and a technical
     * job takes the hint colour before its family is checked.
     */
    private fun jobColour(job: CronJob): Int = ContextCompat.getColor(
        requireContext(),
        when {
            !job.enabled -> R.color.state_neutral
            job.technical -> R.color.text_hint
            job.family == "burst" -> R.color.blue_200
            job.family == "video" -> R.color.state_warning
            else -> R.color.accent
        },
    )

    // ---- Fresh (best-effort timestamps) -----------------------------------------------

    private fun renderFresh(s: BoxSheetModel.State) {
        val ctx = requireContext()
        // The daily record's stats date is shown both as a date-time in the document's zone and as
        // a relative age. A fallback text is used when there is no daily.
        binding.tvFreshDaily.text = s.latestDaily?.let {
            getString(
                R.string.sheet_fresh_daily,
                Ago.dateTimeFr(it.currentStatsDate, StatsInsights.zone(it)),
                Ago.fr(ctx, it.currentStatsDate),
            )
        } ?: getString(R.string.sheet_fresh_daily_none)
        // The same two forms are used for the instant document, with its own fallback when it is
        // absent.
        binding.tvFreshInstant.text = s.instant?.let {
            getString(
                R.string.sheet_fresh_instant,
                Ago.dateTimeFr(it.currentStatsDate, StatsInsights.zone(it)),
                Ago.fr(ctx, it.currentStatsDate),
            )
        } ?: getString(R.string.sheet_fresh_instant_none)
    }

    // ---- Now (last values, best available source) ------------------------------------

    /**
     * Last measured values: from the instant document when it carries the box state,
     * otherwise from the latest hourly reading of the instant and daily documents.
     * The stamp tells which of the two the figures come from.
     */
    private fun renderNow(s: BoxSheetModel.State, mission: ServiceLevel.Mission) {
        val ctx = requireContext()
        val daily = s.latestDaily
        // The instant document counts as live only when it carries the box state. Otherwise the
        // page falls back to hourly readings even if an instant document exists.
        val live = s.instant?.takeIf { it.carriesState }
        val now = System.currentTimeMillis()

        // Latest hourly reading across the instant and daily documents.
        val hourly = listOfNotNull(s.instant, daily).flatMap { it.report.hourly }
        // On equal timestamps, maxByOrNull keeps the first, which is the instant document's entry
        // since it is listed first.
        val latestHour = hourly.maxByOrNull { it.timestamp }

        // Stamp and its time zone come from the same source.
        val (stampTimestamp, stampZone) = when {
            // A live stamp uses the live document's own zone. An hourly stamp uses the latest
            // document's zone, or the device default when there is none.
            live != null -> live.currentStatsDate to StatsInsights.zone(live)
            latestHour != null -> latestHour.timestamp to
                (s.latest?.let { StatsInsights.zone(it) } ?: TimeZone.getDefault())
            else -> null to null
        }
        if (stampTimestamp == null || stampZone == null) {
            // With no stamp at all, the text separates "no instant document" from "instant
            // document but no reading".
            binding.tvNowStamp.text = getString(
                if (s.instant == null) R.string.sheet_now_stamp_none else R.string.sheet_now_stamp_reading_none,
            )
            binding.tvNowStamp.setTextColor(ContextCompat.getColor(ctx, R.color.text_secondary))
        } else {
            val at = stampTimestamp
            val zone = stampZone
            // Anything older than two hours counts as stale. For example, a reading 7,300,000 ms
            // old is past 7,200,000 and turns the stamp to the warning colour with the "old"
            // wording.
            val stale = (now - at) > 2 * 60 * 60_000L
            binding.tvNowStamp.text = getString(
                if (live != null) {
                    if (stale) R.string.sheet_now_stamp_old else R.string.sheet_now_stamp
                } else if (stale) {
                    R.string.sheet_now_stamp_hourly_old
                } else {
                    R.string.sheet_now_stamp_hourly
                },
                Ago.dateTimeFr(at, zone), Ago.fr(ctx, at),
            )
            binding.tvNowStamp.setTextColor(
                ContextCompat.getColor(ctx, if (stale) R.color.state_warning else R.color.text_primary),
            )
        }
        // Shown only when a live document exists and its probe reports live == false. A null flag
        // compares unequal to false, so it stays hidden.
        binding.tvNowLive.isVisible = live?.report?.pwbe?.live == false
        binding.tvNowLive.text = getString(R.string.sheet_now_live_fallback)

        // Tiles are rebuilt on each render. Autonomy needs the latest daily and is null without
        // one.
        binding.tilesContainer.removeAllViews()
        val tiles = ArrayList<Triple<String, String, Pair<String, Int>>>()
        val autonomy = daily?.let { BoxHealth.autonomy(it, s.dailies) }
        when {
            // The instant document carrying state is preferred.
            live != null -> {
                // Both branches add the same shared tiles after their first five. Only the source
                // of battery, currents, environment, network and vibration changes.
                tiles += snapshotTiles(live, autonomy)
                tiles += otherTiles(s, mission, now)
            }
            // Otherwise the latest hourly reading.
            else -> {
                tiles += readingTiles(latestHour, autonomy)
                tiles += otherTiles(s, mission, now)
            }
        }

        // Two tiles per row.
        for (pair in tiles.chunked(2)) {
            val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            pair.forEachIndexed { i, (label, value, detail) ->
                val tile = ItemStatusTileBinding.inflate(LayoutInflater.from(ctx), row, false)
                tile.tileLabel.text = label
                tile.tileValue.text = value
                tile.tileDetail.text = detail.first
                tile.tileStripe.setBackgroundColor(ContextCompat.getColor(ctx, detail.second))
                row.addView(
                    tile.root,
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                        // Zero width plus weight 1 splits the row evenly. Inner edges get 4 dp
                        // each, so tiles sit 8 dp apart while outer edges stay flush.
                        setMargins(if (i == 0) 0 else dp(4), dp(4), if (i == 0) dp(4) else 0, dp(4))
                    },
                )
            }
            binding.tilesContainer.addView(row)
        }
    }

    /** [renderNow], fed from the latest measured hour instead of a live document. */
    private fun readingTiles(
        h: HourlyEntry?,
        autonomy: BoxHealth.Autonomy?,
    ): List<Triple<String, String, Pair<String, Int>>> {
        // The probe's state explains a missing reading.
        val offline = when (h?.pwbeState) {
            "OFFLINE" -> getString(R.string.sheet_tile_pwbe_offline, "no collection that hour")
            "ERROR" -> getString(R.string.sheet_tile_pwbe_unusable)
            else -> null
        }
        // Tiles are built in a fixed order: battery, currents, environment, network, vibration. A
        // null hour still yields all five, filled with dashes.
        return buildList {
            add(batteryTile(BoxHealth.charge(h), h?.pwbeBatteryVoltage, offline, autonomy))

            // The value needs a battery current. The external and core detail is shown only when
            // that battery current exists, with missing parts read as 0.
            add(
                Triple(getString(R.string.sheet_tile_currents), h?.pwbeCurrentBattery?.let { getString(R.string.sheet_tile_currents_value, fr(it, 3)) } ?: "—", (h?.let {
                    h.pwbeCurrentBattery?.let {
                        getString(
                            R.string.sheet_tile_currents_detail,
                            fr(h.pwbeCurrentExternal ?: 0.0, 3), fr(h.pwbeCurrentCore ?: 0.0, 3),
                        )
                    }
                } ?: "") to R.color.state_neutral),
            )
            // The value needs a temperature, and a missing humidity reads as 0. The detail carries
            // pressure only when it was measured.
            add(
                Triple(getString(R.string.sheet_tile_env), h?.pwbeTemperatureC?.let { getString(R.string.sheet_tile_env_value, fr(it, 1), fr(h.pwbeHumidity ?: 0.0, 0)) } ?: "—", (h?.pwbePressureHpa?.let { getString(R.string.sheet_tile_env_detail, fr(it, 1)) } ?: "") to R.color.state_neutral),
            )
            // A WiFi hour shows "WiFi". Otherwise it shows the radio type, then the network type,
            // then a dash. The colour is OK for WiFi or a CONNECTED data state, and neutral
            // otherwise.
            val wifi = h?.networkType == "WIFI"
            add(
                Triple(getString(R.string.sheet_tile_network), h?.let {
                    getString(R.string.sheet_tile_network_value, if (wifi) "WiFi" else (it.radioType ?: it.networkType ?: "—"), it.signal?.let { v -> "$v%" } ?: "—")
                } ?: "—", listOfNotNull(h?.operator, h?.dataState).joinToString(
                    " · ",
                ) to if (wifi || h?.dataState == "CONNECTED") R.color.state_ok else R.color.state_neutral),
            )
            // Vibration is added only here, so the live path built by snapshotTiles has no
            // vibration tile.
            add(vibrationTile(h))
        }
    }

    /**
     * Battery tile: charge and autonomy. A short autonomy sets the colour; otherwise the
     * charge level does.
     */
    private fun batteryTile(
        charge: BoxHealth.Charge?,
        volts: Double?,
        offline: String?,
        autonomy: BoxHealth.Autonomy?,
    ): Triple<String, String, Pair<String, Int>> {
        // Voltage is shown to two decimals with a V suffix, or stays null when not measured.
        val voltage = volts?.let { "${fr(it, 2)} V" }
        // The value prefers the charge label, then the voltage, then a dash.
        val value = charge?.label ?: voltage ?: "—"
        val autonomyText = autonomy?.let { getString(R.string.sheet_tile_battery_autonomy, it.label) }
        // An offline text replaces the detail entirely. Without a charge, the voltage is already
        // the value, so the detail stays empty.
        val detail = when {
            offline != null -> offline
            charge != null -> listOfNotNull(voltage, autonomyText).joinToString(" · ")
            else -> ""
        }
        val thresholds = BoxHealth.DEFAULT
        // Colour precedence runs: offline, then short autonomy, then charge level. For example, a
        // 90 % charge with autonomy at or below the critical days is ERROR, while 25 % with no
        // autonomy is WARNING. Without either input, stateColour(null) gives neutral.
        val colour = when {
            offline != null -> R.color.state_error
            else -> stateColour(
                when {
                    autonomy != null && autonomy.days <= thresholds.autonomyCriticalDays -> "ERROR"
                    autonomy != null && autonomy.days <= thresholds.autonomyWarnDays -> "WARNING"
                    charge != null -> when {
                        // Charge thresholds: 15 % or less is ERROR, 30 % or less is WARNING, and
                        // anything above is OK.
                        charge.percent <= 15.0 -> "ERROR"; charge.percent <= 30.0 -> "WARNING"; else -> "OK"
                    }

                    else -> null
                },
            )
        }
        return Triple(getString(R.string.sheet_tile_battery), value, detail to colour)
    }

    /**
     * Vibration tile: rotation figures when the hour has them, acceleration figures
     * otherwise; the detail says when the sensor is absent or unused.
     */
    private fun vibrationTile(h: HourlyEntry?): Triple<String, String, Pair<String, Int>> {
        val missing = "—"
        // Rotation figures take priority: once a rotation average exists, acceleration values are
        // ignored even if present.
        val accelerationAvg = if (h?.vibrationRotationAvg != null) {
            null
        } else {
            h?.vibrationAccelerationAvg?.let { getString(R.string.sheet_tile_vibration_mg, fr(it, 1)) }
        }
        val avg = h?.vibrationRotationAvg?.let { getString(R.string.sheet_tile_vibration_dps, fr(it, 2)) }
            ?: accelerationAvg ?: missing
        // The maximum is taken from the same sensor quantity as the average, so the two share a
        // unit. A missing maximum shows as a dash in the detail.
        val max = if (h?.vibrationRotationAvg != null) {
            h.vibrationRotationMax?.let { getString(R.string.sheet_tile_vibration_dps, fr(it, 2)) }
        } else {
            h?.vibrationAccelerationMax?.let { getString(R.string.sheet_tile_vibration_mg, fr(it, 1)) }
        }
        // A null state means no sensor and "UNUSED" means it is switched off. Any other state
        // shows the maximum and measured seconds, with 0 seconds when missing.
        val detail = when (h?.vibrationState) {
            null -> getString(R.string.sheet_tile_vibration_absent)
            "UNUSED" -> getString(R.string.sheet_tile_vibration_unused)
            else -> getString(R.string.sheet_tile_vibration_detail, max ?: missing, h.vibrationMeasuredS ?: 0L)
        }
        // The stripe colour follows the vibration state through stateColour, so states other than
        // OK, WARNING and ERROR are neutral.
        return Triple(getString(R.string.sheet_tile_vibration), avg, detail to stateColour(h?.vibrationState))
    }

    /**
     * [renderNow], fed from an uploaded `stats/instant_*` document: one tile each for
     * battery, currents, environment and network.
     */
    private fun snapshotTiles(
        inst: StatsDocument,
        autonomy: BoxHealth.Autonomy?,
    ): List<Triple<String, String, Pair<String, Int>>> {
        // Both the probe block and the charge are read from the same instant report, so battery
        // figures match the stamp shown above the tiles.
        val p = inst.report.pwbe
        val charge = BoxHealth.charge(inst.report)
        // An offline collection is stated with its cause.
        val offline = if (p.isOffline) {
            // The cause is preferred, then the status, then "?", so an offline probe is never
            // stated without some reason text.
            getString(R.string.sheet_tile_pwbe_offline, p.collectionCause ?: p.collectionStatus ?: "?")
        } else {
            null
        }
        return buildList {
            add(batteryTile(charge, p.batteryVoltage, offline, autonomy))
            val c = p.currents
            // The value needs the battery current. The detail appears whenever a currents block
            // exists, with missing external or core currents read as 0.
            add(
                Triple(
                    getString(R.string.sheet_tile_currents),
                    c?.batteryNowA?.let { getString(R.string.sheet_tile_currents_value, fr(it, 3)) } ?: "—",
                    (c?.let {
                        getString(
                            R.string.sheet_tile_currents_detail,
                            fr(it.externalNowA ?: 0.0, 3), fr(it.coreNowA ?: 0.0, 3),
                        )
                    } ?: "") to R.color.state_neutral,
                ),
            )
            val env = p.environment
            add(
                Triple(
                    getString(R.string.sheet_tile_env),
                    env?.let { getString(R.string.sheet_tile_env_value, fr(it.temperatureC ?: 0.0, 1), fr(it.humidityPercent ?: 0.0, 0)) } ?: "—",
                    (env?.pressureHpa?.let { getString(R.string.sheet_tile_env_detail, fr(it, 1)) } ?: "") to R.color.state_neutral,
                ),
            )
            val net = inst.report.connectivity
            val cell = net.cellular
            val wifi = net.wifi
            add(
                Triple(
                    getString(R.string.sheet_tile_network),
                    when {
                        // A connected WiFi link wins over cellular. Cellular shows its network
                        // type, then its state, then a dash.
                        wifi?.connected == true -> getString(R.string.sheet_tile_network_value, "WiFi", wifi.signal?.let { "$it%" } ?: "—")
                        cell != null -> getString(R.string.sheet_tile_network_value, cell.networkType ?: cell.state ?: "—", cell.signal?.let { "$it%" } ?: "—")
                        else -> "—"
                    },
                    listOfNotNull(net.dataTx, cell?.operator, cell?.dataState).joinToString(" · ") to
                        stateColour(cell?.state),
                ),
            )
        }
    }

    /**
     * Pending uploads, errors, photos and, for motion missions, detection — shared by both
     * [renderNow] sources. Pending and error counts come from the daily record.
     */
    private fun otherTiles(
        s: BoxSheetModel.State,
        mission: ServiceLevel.Mission,
        now: Long,
    ): List<Triple<String, String, Pair<String, Int>>> {
        val daily = s.latestDaily
        val a = daily?.report?.activity
        // The pending-stock count is preferred over the plain pending-file count. Both come from
        // the daily record, not the current readings.
        val pending = a?.pendingStock?.count ?: a?.filesPending

        return buildList {
            // The tile value is a fixed string from resources. Any daily count goes into the
            // detail, which is blank without a daily.
            add(
                Triple(
                    getString(R.string.sheet_tile_pending),
                    getString(R.string.sheet_tile_pending_absent),
                    (pending?.let { getString(R.string.sheet_tile_pending_daily, it) } ?: "") to R.color.state_neutral,
                ),
            )
            val errors = a?.criticalErrors
            // Built like the pending tile: a fixed value text, with the daily critical-error count
            // in the detail when known.
            add(
                Triple(
                    getString(R.string.sheet_tile_errors),
                    getString(R.string.sheet_tile_errors_absent),
                    (errors?.let { getString(R.string.sheet_tile_errors_daily, it) } ?: "") to R.color.state_neutral,
                ),
            )
            add(photosTile(s, mission, now))
            // Only motion-detecting missions get the detection tile, read from the instant
            // document's motion report.
            if (mission.detectsMotion) {
                add(detectionTile(s.instant?.report?.motion))
            }
        }
    }

    /**
     * "Photos received today" — against the expected captures for scheduling missions,
     * with the motion trigger count in the detail for motion missions.
     */
    private fun photosTile(
        s: BoxSheetModel.State,
        mission: ServiceLevel.Mission,
        now: Long,
    ): Triple<String, String, Pair<String, Int>> {
        val latest = s.latest
        // The day boundary and the zone id shown in the detail come from the latest document,
        // falling back to the device zone.
        val zone = latest?.let { StatsInsights.zone(it) } ?: TimeZone.getDefault()

        val motion = s.instant?.report?.motion

        val photosToday = s.photosToday
        // The quota is evaluated against the current time, so a counter from a past day can be
        // told apart from today's.
        val quota = MotionQuota.of(s.instant, now)
        // Only the current day's counter may flag the quota as reached.
        val quotaReached = quota?.let { it.current && it.reached } == true

        val triggerText = when {
            // quotaReached is true only when quota is non-null, which is what lets this branch
            // assert it.
            quotaReached -> getString(R.string.sheet_tile_photos_triggers_reached, quota!!.triggers, quota.quota)
            // The trigger count is shown with its day.
            quota != null -> getString(R.string.sheet_tile_photos_triggers, quota.triggers, quota.quota, quota.dayLabel)
            motion != null -> motion.triggers
                ?.let { getString(R.string.sheet_tile_photos_triggers_count, it) }
                ?: getString(R.string.sheet_tile_photos_triggers_unknown)

            else -> getString(R.string.sheet_tile_photos_triggers_unknown)
        }
        // A known count wins. A failed fetch shows a dash, and otherwise the count is still
        // loading.
        val received = when {
            photosToday != null -> getString(R.string.sheet_tile_photos_received, photosToday)
            s.photosTodayFailed -> "—"
            else -> getString(R.string.sheet_tile_photos_loading)
        }

        // Missions without a capture schedule stop here with the received count. Their colour
        // turns to error only for a reached quota on a motion mission, and is neutral otherwise.
        if (!mission.schedulesCaptures) {
            // Without a capture schedule there is no expected count to compare with.
            val detail = if (mission.detectsMotion) {
                getString(R.string.sheet_tile_photos_detail_detection, zone.id, triggerText)
            } else {
                getString(R.string.sheet_tile_photos_detail_transport, zone.id)
            }
            val quotaLevel = if (quotaReached && mission.detectsMotion) R.color.state_error else R.color.state_neutral
            return Triple(getString(R.string.sheet_tile_photos), received, detail to quotaLevel)
        }

        // Expected captures are counted from local midnight up to now, not over the whole day, so
        // the comparison is fair mid-day.
        val expected = latest?.let { StatsInsights.expectedCaptures(it, fromMs = StatsInsights.midnight(now, zone), toMs = now) }
        // "done / expected" needs both numbers. Otherwise the plain received text is shown.
        val value = if (photosToday != null && expected != null) {
            getString(R.string.sheet_tile_photos_value, photosToday, expected)
        } else {
            received
        }
        val detail = when {
            mission.detectsMotion -> getString(R.string.sheet_tile_photos_detail_hybrid, zone.id, triggerText)
            else -> getString(R.string.sheet_tile_photos_detail, zone.id)
        }
        // Warns under 80 % of expected. For example, with 10 expected, 7 photos is below 8 and
        // warns, while 8 does not. Zero expected never warns.
        val belowExpected = expected != null && photosToday != null && expected > 0 && photosToday < expected * 0.8
        val colour = if (belowExpected || (quotaReached && mission.detectsMotion)) {
            R.color.state_warning
        } else {
            R.color.state_ok
        }
        return Triple(getString(R.string.sheet_tile_photos), value, detail to colour)
    }

    /** The motion detector's state, read from the instant document. */
    private fun detectionTile(m: MotionReport?): Triple<String, String, Pair<String, Int>> {
        // Without a motion report the tile still appears, with a dash and a neutral colour, so the
        // grid layout stays stable.
        if (m == null) {
            return Triple(
                getString(R.string.sheet_tile_detection),
                "—",
                getString(R.string.sheet_detection_absent) to R.color.state_neutral,
            )
        }
        val state = ServiceLevel.motionStateLabel(m.state)
        // The reason is hidden while the detector is ARMED. Regime, period and reference age are
        // added only when present, with a missing age read as 0.
        val detail = listOfNotNull(
            ServiceLevel.motionReasonLabel(m.reason)?.takeIf { m.state != "ARMED" },
            m.regime,
            m.effectivePeriodS?.let { getString(R.string.sheet_detection_period, it) },
            m.referenceValid?.let {
                if (it) getString(R.string.sheet_detection_reference, m.referenceAgeS ?: 0L)
                else getString(R.string.sheet_detection_reference_none)
            },
        ).joinToString(" · ")
        // ARMED, COOLDOWN and TRIGGERED all read as working. SUSPENDED warns, and any other state
        // is neutral.
        val colour = when (m.state) {
            "ARMED", "COOLDOWN", "TRIGGERED" -> R.color.state_ok
            "SUSPENDED" -> R.color.state_warning
            else -> R.color.state_neutral
        }
        return Triple(getString(R.string.sheet_tile_detection), state, detail to colour)
    }

    // ---- Yesterday -------------------------------------------------------------------

    private fun renderYesterday(s: BoxSheetModel.State) {
        val ctx = requireContext()
        val d = s.latestDaily
        // Rows are cleared before the null check, so a missing daily never leaves the previous
        // day's rows on screen.
        binding.yesterdayRows.removeAllViews()
        if (d == null) {
            binding.tvYesterdayHint.text = getString(R.string.sheet_history_none)
            binding.tvEnergy.text = "—"
            binding.tvEnergySub.text = ""
            return
        }
        // The mission is taken from the daily document itself, so yesterday's rows follow that
        // day's mission rather than the current one.
        val mission = ServiceLevel.mission(d)
        val zone = StatsInsights.zone(d)
        binding.tvYesterdayHint.text = getString(R.string.sheet_yesterday_hint, Ago.dateFr(StatsInsights.dayStart(d), zone))

        val currents = d.report.pwbe.currents
        val netMah = currents?.netMah
        // The percentage balance and the net mAh are read separately. Which of them exist picks
        // one of the three text branches below.
        val balance = StatsInsights.energyBalancePercent(d)

        // The autonomy, when known, is appended to the energy detail.
        val autonomy = BoxHealth.autonomy(d, s.dailies)
        // The autonomy line starts with a newline so it sits under whichever energy detail is
        // shown. It is empty when autonomy is unknown.
        val autonomyLine = autonomy?.let {
            "\n" + getString(R.string.sheet_energy_autonomy, it.label, it.drainMahPerDay, it.daysAveraged)
        } ?: ""
        when {
            // With both values, the headline is the signed percentage. For example, 2.34 gives
            // "+2.3", and the detail adds net mAh with capacity and chemistry, shown as 0 and "?"
            // when unknown.
            balance != null && netMah != null -> {
                binding.tvEnergy.text = getString(R.string.sheet_energy_percent, signed(balance, 1))
                val cell = d.info.battery
                binding.tvEnergySub.text = getString(
                    R.string.sheet_energy_mah, signedInt(netMah), cell.nominalCapacityMah ?: 0, cell.chemistry ?: "?",
                ) + autonomyLine
            }

            // With only the net value, the headline is signed mAh. For example, -120 reads "-120
            // mAh".
            netMah != null -> {
                binding.tvEnergy.text = signedInt(netMah) + " mAh"
                binding.tvEnergySub.text = getString(R.string.sheet_energy_mah_only, signedInt(netMah)) + autonomyLine
            }

            else -> {
                binding.tvEnergy.text = "—"; binding.tvEnergySub.text = getString(R.string.sheet_energy_unknown)
            }
        }
        // Order matters here. No net value means secondary. Short autonomy comes next, and the
        // daily thresholds are used only when neither autonomy nor charge exists. Otherwise, a
        // negative net is plain text and a gain or zero is OK.
        val energyColor = when {
            // A short autonomy sets the colour first; the net balance decides without it.
            netMah == null -> R.color.text_secondary
            autonomy != null && autonomy.days <= BoxHealth.DEFAULT.autonomyCriticalDays -> R.color.state_error
            autonomy != null && autonomy.days <= BoxHealth.DEFAULT.autonomyWarnDays -> R.color.state_warning
            // Fallback thresholds: below -200 mAh is an error, below 0 a warning. For example,
            // -150 warns, -250 errors, and 0 is OK.
            autonomy == null && BoxHealth.charge(d.report) == null -> when {
                // Without autonomy or charge, a drain beyond 200 mAh is an error.
                netMah < -200 -> R.color.state_error
                netMah < 0 -> R.color.state_warning
                else -> R.color.state_ok
            }

            netMah < 0 -> R.color.text_primary
            else -> R.color.state_ok
        }
        binding.tvEnergy.setTextColor(ContextCompat.getColor(ctx, energyColor))

        val activity = d.report.activity
        val motion = d.report.motion
        // Photos: scheduling missions show done/expected; the others show generated files.
        binding.yesterdayRows.apply {
            // Scheduling missions show executed against expected tasks, with generated and sent
            // files as detail. A hybrid mission's trigger count is appended to that same detail
            // string.
            if (mission.schedulesCaptures) {
                kv(
                    this,
                    getString(R.string.sheet_photos_title),
                    activity?.let { getString(R.string.sheet_photos_done, it.tasksExecuted ?: 0, it.tasksExpected ?: 0) } ?: "—",
                    (activity?.let { getString(R.string.sheet_photos_detail, it.filesGenerated ?: 0, it.filesSent ?: 0) } ?: "") +
                            // Hybrid missions add their trigger count.
                            if (mission.detectsMotion && motion?.triggers != null) {
                                getString(R.string.sheet_photos_hybrid_detail, motion.triggers)
                            } else {
                                ""
                            },
                )
            } else {
                // Missions without a schedule headline the generated files, with triggers,
                // generated and sent counts in the detail, and missing values read as 0.
                kv(
                    this,
                    getString(R.string.sheet_photos_title),
                    activity?.let { getString(R.string.sheet_photos_detection, it.filesGenerated ?: 0) } ?: "—",
                    (
                            activity?.let {
                                getString(
                                    R.string.sheet_photos_detection_detail,
                                    motion?.triggers ?: 0, it.filesGenerated ?: 0, it.filesSent ?: 0,
                                )
                            } ?: ""
                            ),
                )
            }

            // Motion-detection cycles — motion missions only.
            if (mission.detectsMotion) {
                // Cycles and samples arrive as Long and are narrowed to Int for the format string.
                kv(
                    this,
                    getString(R.string.sheet_yesterday_detection),
                    motion?.triggers?.let { getString(R.string.sheet_yesterday_detection_value, it) } ?: "—",
                    motion?.let {
                        getString(
                            R.string.sheet_yesterday_detection_detail,
                            (it.cycles ?: 0L).toInt(), (it.samples ?: 0L).toInt(),
                            it.detectionsMotion ?: 0, it.detectionsChange ?: 0, it.skipped,
                        )
                    } ?: getString(R.string.sheet_yesterday_detection_none),
                )
            }

            // PWBE ranges over the day
            val temperature = StatsInsights.range(d, StatsInsights.HOURLY_METRICS.first { it.id == "temperature" })
            val humidity = StatsInsights.range(d, StatsInsights.HOURLY_METRICS.first { it.id == "humidity" })
            kv(
                this,
                getString(R.string.sheet_env_title),
                temperature?.let { getString(R.string.sheet_env_range, fr(it.min, 1), fr(it.max, 1)) } ?: getString(R.string.sheet_env_none),
                listOfNotNull(
                    humidity?.let { getString(R.string.sheet_env_range_hum, fr(it.min, 0), fr(it.max, 0)) },
                    temperature?.let { getString(R.string.sheet_env_range_at, Ago.clockFr(it.minAt, zone), Ago.clockFr(it.maxAt, zone)) },
                ).joinToString(" · "),
            )

            // Errors
            val events = d.report.events
            // The detail holds the error and warning counts, then the most frequent event on its
            // own line. trim() drops the padding left when the trailing fields are missing.
            kv(
                this,
                getString(R.string.sheet_errors_title),
                activity?.criticalErrors?.let { getString(R.string.sheet_errors_value, it) } ?: "—",
                listOfNotNull(
                    events?.let { getString(R.string.sheet_errors_detail, it.errorCount ?: 0, it.warnCount ?: 0) },
                    events?.top?.firstOrNull()
                        ?.let { "${it.count ?: 0}× ${it.component ?: ""} ${it.operation ?: ""} ${it.exception ?: ""}".trim() },
                ).joinToString("\n"),
            )

            // Uploads
            val pend = activity?.pendingStock
            // A pending stock with a count above zero gives count, size and oldest item. Otherwise
            // a positive pending-file count shows with an unknown size, and with neither the
            // "none" text is used.
            kv(
                this,
                getString(R.string.sheet_uploads_title),
                activity?.uploadSuccessRate?.let { getString(R.string.sheet_uploads_value, it) } ?: "—",
                if (pend != null && (pend.count ?: 0) > 0) {
                    getString(R.string.sheet_uploads_detail, pend.count ?: 0, fr(pend.sizeMb ?: 0.0, 1), pend.oldest ?: "—")
                } else if ((activity?.filesPending ?: 0) > 0) {
                    getString(R.string.sheet_uploads_detail, activity?.filesPending ?: 0, "?", "—")
                } else {
                    getString(R.string.sheet_uploads_detail_none)
                },
            )
        }
    }

    // ---- History (box statistics) -----------------------------------------------------

    private fun renderHistory(s: BoxSheetModel.State) {
        val ctx = requireContext()
        val days = s.dailies
        val today = s.today
        // With a today document, the hint names the number of stored daily documents in its
        // "today" variant. Otherwise an empty list gets the "none" text.
        binding.tvHistoryHint.text = when {
            today != null -> getString(R.string.sheet_history_hint_today, days.size)
            days.isEmpty() -> getString(R.string.sheet_history_none)
            else -> getString(R.string.sheet_history_hint, days.size)
        }

        binding.daySelector.removeAllViews()
        // One button per entry in s.days, whose index is what selectDay receives. The row is
        // rebuilt on every render so the selection highlight follows the state.
        for ((i, doc) in s.days.withIndex()) {
            // Identity comparison: only the exact today object is labelled "today", even if a
            // daily copy has the same content.
            val isToday = doc === today
            val b = MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                text = if (isToday) {
                    getString(R.string.sheet_history_today)
                } else {
                    // Each day is labelled in its own document's zone, with English day and month
                    // names.
                    SimpleDateFormat("EEE d MMM", Locale.ENGLISH)
                        .apply { timeZone = StatsInsights.zone(doc) }
                        .format(Date(StatsInsights.dayStart(doc)))
                }
                textSize = 12f
                minWidth = 0
                val selected = i == s.selectedDay
                setTextColor(ContextCompat.getColor(ctx, if (selected) R.color.on_accent else R.color.text_secondary))
                backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(ctx, if (selected) R.color.accent else android.R.color.transparent),
                )
                setOnClickListener { model.selectDay(i) }
            }
            binding.daySelector.addView(
                b,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { marginEnd = dp(6) },
            )
        }

        // The hourly charts are redrawn only when the selected day's stats date changes.
        val dayStamp = s.selected?.currentStatsDate ?: 0L
        if (dayStamp != chartsFor) {
            chartsFor = dayStamp
            binding.chartsContainer.removeAllViews()
            s.selected?.let { renderHourlyCharts(it) }
        }
        // Trends are keyed on the day count only. A new set of the same size keeps the drawn
        // trends until a swipe refresh or a new view resets the marker.
        if (days.size != trendsFor) {
            trendsFor = days.size
            binding.trendsContainer.removeAllViews()
            renderTrends(days)
        }
    }

    private fun renderHourlyCharts(d: StatsDocument) {
        val ctx = requireContext()
        // The mission is read from the selected day's document, so past days are charted under the
        // mission they had.
        val mission = ServiceLevel.mission(d)
        // Photos per hour; missions with a capture schedule draw the expected plan behind the bars.
        val received = StatsInsights.photosPerHour(d)
        val photosChart = ItemChartBinding.inflate(LayoutInflater.from(ctx), binding.chartsContainer, false)
        photosChart.tvChartTitle.text = getString(R.string.sheet_chart_photos)
        // Hours without a count add 0 to the total, but they are left out of the bar series below.
        val total = received.sumOf { it ?: 0 }
        // Bars = photos DONE; line = captures EXPECTED (schedule) or motion TRIGGERS (motion).
        val series = mutableListOf(
            SeriesChartView.Series(
                received.mapIndexedNotNull { h, v -> v?.let { h.toDouble() to it.toDouble() } },
                SeriesChartView.Mark.COLUMN,
            ),
        )
        if (mission.schedulesCaptures) {
            // The observed plan when any hour has one, otherwise the plan for the day.
            val observed = StatsInsights.expectedPerHourObserved(d)
            // Recorded per-hour expectations win when any hour has one, with gaps read as 0.
            // Otherwise the plan is recomputed for the document's day.
            val expected = if (observed.any { it != null }) {
                observed.map { it ?: 0 }
            } else {
                StatsInsights.expectedPerHour(d, StatsInsights.dayStart(d)).toList()
            }
            // The range shows received over expected for the whole day, for example "42 / 48".
            photosChart.tvChartRange.text = "$total / ${expected.sum()}"
            series += SeriesChartView.Series(
                expected.mapIndexed { h, v -> h.toDouble() to v.toDouble() },
                SeriesChartView.Mark.LINE,
                emphasized = true,
            )
            photosChart.tvLegend.text = "■ ${getString(R.string.sheet_chart_photos_done)}   — ${getString(R.string.sheet_chart_photos_expected)}"
        } else {
            // Without a schedule, motion missions draw their triggers per hour.
            val triggers = StatsInsights.triggersPerHour(d)
            // Motion missions show photos and triggers side by side; other missions show only the
            // photo total.
            photosChart.tvChartRange.text = if (mission.detectsMotion) {
                "$total · ${triggers.sumOf { it ?: 0 }} ${getString(R.string.sheet_chart_photos_triggers)}"
            } else {
                total.toString()
            }
            // The trigger line is added only when at least one hour has a value, so a detector
            // with no data draws no flat zero line.
            if (mission.detectsMotion && triggers.any { it != null }) {
                series += SeriesChartView.Series(
                    triggers.mapIndexed { h, v -> h.toDouble() to (v ?: 0).toDouble() },
                    SeriesChartView.Mark.LINE,
                    emphasized = true,
                )
            }
            photosChart.tvLegend.text = "■ ${getString(R.string.sheet_chart_photos_done)}" +
                    (if (mission.detectsMotion) "   — ${getString(R.string.sheet_chart_photos_triggers)}" else "")
        }
        // fixedMin pins the axis floor, since photo counts start at zero.
        photosChart.chart.setHourly(series, unit = "", decimals = 0, fixedMin = true)
        photosChart.tvLegend.isVisible = true
        binding.chartsContainer.addView(photosChart.root)

        // One chart per hourly metric
        for (metric in StatsInsights.HOURLY_METRICS) {
            // Each metric plots only the hours where it has a value, placed by hour of day in the
            // document's zone.
            val pts = d.report.hourly.mapNotNull { h ->
                metric.pick(h)?.let { StatsInsights.hourOfDay(d, h.timestamp) to it }
            }
            // Metrics with no points produce no chart at all, rather than an empty one.
            if (pts.isEmpty()) continue
            val pc = ItemChartBinding.inflate(LayoutInflater.from(ctx), binding.chartsContainer, false)
            pc.tvChartTitle.text = "${metric.label} (${metric.unit})"
            val range = StatsInsights.range(d, metric)
            pc.tvChartRange.text = range?.let { "min ${fr(it.min, metric.decimals)} · max ${fr(it.max, metric.decimals)}" } ?: ""
            // Only the data and signal metrics pin their axis minimum. The other metrics let the
            // chart choose its own range.
            pc.chart.setHourly(listOf(SeriesChartView.Series(pts)), metric.unit, metric.decimals, fixedMin = metric.id == "data" || metric.id == "signal")
            binding.chartsContainer.addView(pc.root)
        }
    }

    private fun renderTrends(dailies: List<StatsDocument>) {
        val ctx = requireContext()
        // Sorting oldest first makes list index the x position, and the labels line up with it.
        val asc = dailies.sortedBy { it.currentStatsDate }
        // Fewer than two days can't form a trend, so nothing is drawn and the container stays
        // empty.
        if (asc.size < 2) return
        val labels = asc.map {
            SimpleDateFormat("d/M", Locale.ENGLISH).apply { timeZone = StatsInsights.zone(it) }
                .format(Date(StatsInsights.dayStart(it)))
        }
        // Trend labels from BoxHealth.trends mapped to a title and a decimal count,
        // drawn in the trends' own order; an unknown label draws no chart.
        val mapping = mapOf(
            "Battery" to (getString(R.string.sheet_trend_battery) to 2),
            "State of charge" to (getString(R.string.sheet_trend_charge) to 0),
            "Energy balance" to (getString(R.string.sheet_trend_balance) to 0),
            "Photos" to (getString(R.string.sheet_trend_photos) to 0),
            "Pending" to (getString(R.string.sheet_trend_pending) to 0),
        )
        for (trend in BoxHealth.trends(asc)) {
            // Labels not in the mapping are skipped with continue, so a new trend from BoxHealth
            // stays hidden until it is added here.
            val (title, decimals) = mapping[trend.label] ?: continue
            val pc = ItemChartBinding.inflate(LayoutInflater.from(ctx), binding.trendsContainer, false)
            pc.tvChartTitle.text = title
            val series = trend.points.mapNotNull { (stamp, value) ->
                val index = asc.indexOfFirst { it.currentStatsDate == stamp }
                if (index < 0) null else index.toDouble() to value
            }
            // The daily slope is shown with at least one decimal even for integer trends, so a
            // photo trend reads like "+3.5 <unit>/day".
            pc.tvChartRange.text = trend.perDay?.let {
                "${signed(it, decimals.coerceAtLeast(1))} ${trend.unit}/day"
            } ?: ""
            pc.chart.setDaily(
                listOf(SeriesChartView.Series(series)),
                labels,
                trend.unit,
                decimals,
                // Daily volumes start at zero.
                fixedMin = trend.label == "Photos" || trend.label == "Pending",
            )
            binding.trendsContainer.addView(pc.root)
        }
    }

    // ---- Small helpers -----------------------------------------------------------------

    private fun kv(parent: LinearLayout, key: String, value: String, detail: String) {
        val row = ItemKvBinding.inflate(LayoutInflater.from(requireContext()), parent, false)
        row.tvKey.text = key
        row.tvValue.text = value
        row.tvDetail.text = detail
        // A blank detail hides its line, so single-value rows take less height.
        row.tvDetail.isVisible = detail.isNotBlank()
        parent.addView(row.root)
    }

    /** Colour of a diagnosis value. */
    private fun stateColour(state: String?): Int = when (state) {
        "OK" -> R.color.state_ok
        "WARNING" -> R.color.state_warning
        "ERROR" -> R.color.state_error
        else -> R.color.state_neutral
    }

    /**
     * Formatting uses the English locale, so decimals always use a dot. For example, fr(3.14159,
     * 2) gives "3.14".
     */
    private fun fr(v: Double, decimals: Int): String = String.format(Locale.ENGLISH, "%.${decimals}f", v)
    /**
     * Only positive values get a plus sign. Negatives already carry their minus, and zero stays
     * unsigned.
     */
    private fun signed(v: Double, decimals: Int) = (if (v > 0) "+" else "") + fr(v, decimals)
    private fun signedInt(v: Int) = (if (v > 0) "+" else "") + v.toString()
    /**
     * Truncates toward zero. For example, 4 dp at density 2.625 is 10.5 and becomes 10 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    override fun onDestroyView() {
        // The binding is released with the view, so no stale views are held past it.
        _binding = null
        // Resetting the markers makes a recreated view draw its charts and trends into the new,
        // empty containers; otherwise the matching stamps would skip them.
        chartsFor = -1
        trendsFor = -1
        super.onDestroyView()
    }
}
