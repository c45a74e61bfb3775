/*
 * Shows the box sheet's settings tab from the activity-shared BoxSheetModel state and turns the
 * user's edits into commands for the box. Each state emission, collected only while the view is
 * started, goes through render, which resyncs the schedule draft and redraws the mission,
 * detection, schedule, capture-defaults and config blocks that the mission uses. Schedule edits
 * pile up in a local draft guarded by draftDirty, and an apply sends that draft as one schedule
 * through BoxConfClient. Config keys, detection tuning, the zone mask and plain motion commands
 * are each sent in a view-lifecycle coroutine followed by a UserAction, and their outcomes are
 * logged to the CommandConsole. Config values come from the local dump when there is one,
 * otherwise from the latest stats.
 */
package com.elsavik.link.box.ui

import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.elsavik.link.R
import com.elsavik.link.box.BoxConfClient
import com.elsavik.link.box.BoxSheetModel
import com.elsavik.link.config.BoxCaptureDefaults
import com.elsavik.link.config.CommandChannel
import com.elsavik.link.config.CommandVocabulary
import com.elsavik.link.config.CronJob
import com.elsavik.link.config.Crontab
import com.elsavik.link.config.MotionSchedule
import com.elsavik.link.config.ui.BoxControlActivity
import com.elsavik.link.config.ui.CaptureSettingsSheet
import com.elsavik.link.config.ui.CommandConsole
import com.elsavik.link.databinding.FragmentBoxSettingsBinding
import com.elsavik.link.databinding.ItemCronJobBinding
import com.elsavik.link.databinding.ItemKvBinding
import com.elsavik.link.fleet.Ago
import com.elsavik.link.fleet.Labels
import com.elsavik.link.motion.DetectionTuningView
import com.elsavik.link.motion.MotionSettingsActivity
import com.elsavik.link.motion.MotionWindow
import com.elsavik.link.stats.CronExpression
import com.elsavik.link.stats.ServiceLevel
import com.elsavik.link.stats.StatsInsights
import com.elsavik.link.util.UserAction
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import java.util.TimeZone

/**
 * "Settings" tab of the box sheet: mission, detection, the schedule (draft,
 * explicit apply), the per-family capture defaults, the box config and the
 * command console.
 */
class BoxSettingsFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; outside that span there is no view to
     * bind.
     */
    private var _binding: FragmentBoxSettingsBinding? = null
    /**
     * Non-null access to the binding, valid only between onCreateView and onDestroyView.
     */
    private val binding get() = _binding!!

    // Activity-scoped: shared across the sheet.
    private val model: BoxSheetModel by activityViewModels()

    /**
     * Created in onViewCreated; sendPlain, sendConfig, editConfig and apply all log to it, so they
     * may only run after the view exists.
     */
    private lateinit var console: CommandConsole

    /** Jobs as last reported by the box. */
    private var baseline: List<CronJob> = emptyList()
    /** Jobs shown and edited. */
    private var draft: MutableList<CronJob> = mutableListOf()
    /** Where the baseline came from (label shown above the schedule). */
    private var baselineSource = ""

    /** Tuning values last rendered — the block is only rebuilt when they change. */
    private var tuningValues: Map<String, String>? = null
    /** Mask drawn by hand, not applied yet ([ZONE_KEY]). */
    private var zoneDraft: Int? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentBoxSettingsBinding.inflate(inflater, container, false)
        return _binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The console reads tNumber through a lambda at each use, so it always sees the current
        // state. It sends through model.send, and after each command it re-reads the local dump
        // when the direct link is usable.
        console = CommandConsole(
            binding.inputCommand,
            binding.suggestions,
            binding.btnSend,
            binding.tvJournal,
            viewLifecycleOwner.lifecycleScope,
            { model.state.value.tNumber },
            { cmd -> model.send(requireContext(), cmd) },
            { _, _ ->
                // A command run over the badge may move what we show: re-read it.
                if (model.directUsable)
                    model.loadLocal()
            },
        )

        binding.swipe.setColorSchemeResources(R.color.accent)
        binding.swipe.setProgressBackgroundColorSchemeResource(R.color.dark_section)
        // Pull-to-refresh only asks the model to refresh. render turns the spinner off again once
        // neither loading nor refresh.inProgress is set.
        binding.swipe.setOnRefreshListener {
            model.refresh(requireContext())
        }

        // Detection
        binding.btnArm.setOnClickListener { sendPlain("motion on") }
        // Arm and disarm are sent as plain commands through sendPlain, which handles executed,
        // queued and failed outcomes.
        binding.btnDisarm.setOnClickListener { sendPlain("motion off") }
        binding.btnWindowAdd.setOnClickListener { addWindowDialog() }
        // Shares confirmApply with the schedule's apply button. The clicked view decides under
        // which section the shared result line is placed.
        binding.btnWindowsApply.setOnClickListener { confirmApply(it) }
        // A grid edit only arms the apply button; the dump stays the source.
        binding.zoneMask.onChanged = { mask ->
            zoneDraft = mask
            renderZones(model.state.value)
        }
        // Does nothing until a grid edit has set zoneDraft. The mask is sent in decimal, so 0x0F0
        // goes out as "240". Clearing the draft and re-rendering then hides the apply button
        // again.
        binding.btnZonesApply.setOnClickListener {
            val mask = zoneDraft ?: return@setOnClickListener
            sendConfig(ZONE_KEY, mask.toString())
            zoneDraft = null
            renderZones(model.state.value)
        }
        binding.btnFullControl.setOnClickListener {
            // Opens the full control screen for the device currently held in the model state.
            BoxControlActivity.open(requireContext(), model.state.value.deviceId)
        }

        // Mission
        binding.missionRow.setOnClickListener {
            // first throws if the schema has no key named "mission", so the schema must contain
            // one.
            val key = CommandVocabulary.CONFIG_SCHEMA.first { it.name == "mission" }
            // Falls back to an empty current value when neither a local dump nor stats give a
            // mission.
            editConfig(key, configValues(model.state.value)?.get("mission").orEmpty())
        }

        // Calibration and zone drawing need the badge connection.
        binding.btnMotionTools.setOnClickListener {
            // Calibration needs the direct badge link. Without it, a long toast explains why the
            // screen does not open.
            if (model.directUsable)
                startActivity(android.content.Intent(
                    requireContext(), MotionSettingsActivity::class.java))
            else Toast.makeText(requireContext(), R.string.motion_local_required,
                Toast.LENGTH_LONG).show()
        }
        binding.btnDrawZone.setOnClickListener {
            // Drawing the zone is guarded by the same direct-link check as the motion tools.
            if (model.directUsable)
                startActivity(android.content.Intent(
                    requireContext(), com.elsavik.link.motion.MotionZoneActivity::class.java))
            else Toast.makeText(requireContext(),
                "Connect to this box with the badge to take the photo and draw its zone.",
                Toast.LENGTH_LONG).show()
        }

        // Schedule
        binding.btnCronAdd.setOnClickListener { addLineDialog() }
        binding.btnCronApply.setOnClickListener { confirmApply(it) }
        // Drops local edits: clearing the dirty flag lets the immediate render below copy the
        // model's jobs back into the draft, even if no new state arrives. The local dump is
        // re-read only when the direct link is usable.
        binding.btnCronReload.setOnClickListener {
            draftDirty = false
            if (model.directUsable) model.loadLocal()
            render(model.state.value)
        }

        // repeatOnLifecycle cancels the collection on stop and starts it again on start, so render
        // runs only while the view is visible and bound.
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                model.state.collect { render(it) }
            }
        }
    }

    // --- Rendering ---

    private var draftDirty = false

    /**
     * Order matters here: baseline and draft are refreshed first, so the windows and cron blocks
     * rendered afterwards read the up-to-date draft.
     */
    private fun render(s: BoxSheetModel.State) {
        val ctx = requireContext()
        val mission = s.mission
        // The spinner stays on while either the initial load or a refresh is running.
        binding.swipe.isRefreshing = s.loading || s.refresh.inProgress
        binding.tvChannel.text = getString(R.string.settings_commands_hint,
            model.channelLabel(ctx))

        val latest = s.latest
        // Source of the schedule being shown: the badge dump first, the stats
        // only as fallback.
        val source = when {
            // The badge dump wins over stats. With neither, the "none" label is shown.
            s.localJobs != null ->
                getString(R.string.settings_cron_source_local)
            latest != null -> getString(R.string.settings_cron_source_stats,
                Ago.dateTimeFr(latest.currentStatsDate, StatsInsights.zone(latest)))
            else -> getString(R.string.settings_cron_source_none)
        }

        // Baseline from the box → resync the draft, unless local edits are in
        // progress (they win until the next reload).
        val incoming = s.jobs
        // The baseline and its source label are always replaced. The source label is later shown
        // above the detection windows.
        baseline = incoming
        baselineSource = source
        // A clean draft becomes a fresh mutable copy of the incoming jobs. A dirty one is left
        // alone: after a local delete, a new dump does not bring the line back until a reload or a
        // successful apply.
        if (!draftDirty) draft = incoming.toMutableList()

        // Detection / capture: each block only shows when the mission uses it.
        renderMission(s, mission)
        // Detection is drawn only when the mission detects motion, so its sub-blocks are not
        // rebuilt otherwise.
        binding.sectionDetection.visibility = if (mission.detectsMotion)
            View.VISIBLE else View.GONE
        if (mission.detectsMotion) renderDetection(s)
        // The schedule and the capture defaults share one condition: both appear only when the
        // mission schedules captures.
        binding.sectionCron.visibility = if (mission.schedulesCaptures)
            View.VISIBLE else View.GONE
        binding.sectionDefaults.visibility = if (mission.schedulesCaptures)
            View.VISIBLE else View.GONE
        if (mission.schedulesCaptures) {
            binding.tvCronSource.text = source
            renderCron()
            renderDefaults()
        }
        // The config block is always rendered, whatever the mission.
        renderConfig(s, mission)
    }

    /** Effective config values: local dump → last stats → nothing. */
    private fun configValues(s: BoxSheetModel.State): Map<String, String>? {
        // A local dump is used whole. It is never merged with stats values.
        s.localConfig?.let { return it }
        // Null means nothing is known yet, and callers treat it as "no values".
        val latest = s.latest ?: return null
        // Every schema key ends up in the map, with "" when missing. nIdDevice comes from
        // configuration.deviceId, and other keys are looked up as "category.name", e.g. category
        // motion and name motion_capture become "motion.motion_capture".
        return CommandVocabulary.CONFIG_SCHEMA.associate { key ->
            key.name to if (key.name == "nIdDevice")
                latest.configuration.deviceId?.toString().orEmpty()
            else latest.configuration.values["${key.category}.${key.name}"].orEmpty()
        }
    }

    // --- Detection — real state ---

    private fun renderMission(s: BoxSheetModel.State, mission: ServiceLevel.Mission) {
        val ctx = requireContext()
        binding.tvMission.text = Labels.mission(ctx, mission)
        // A blank declared mission counts as absent, so the text falls back to mission.conf and
        // then to "—".
        val declared = configValues(s)?.get("mission")?.takeIf { it.isNotBlank() }
        binding.tvMissionValue.text =
            getString(R.string.settings_mission_value, declared ?: mission.conf ?: "—")
        // The source label and the mission hint are joined on two lines. listOfNotNull drops the
        // hint when Labels returns null.
        binding.tvMissionSource.text = listOfNotNull(
            when {
                s.localConfig != null -> getString(R.string.settings_cron_source_local)
                s.latest != null -> getString(R.string.settings_cron_source_stats,
                    Ago.dateTimeFr(s.latest!!.currentStatsDate, StatsInsights.zone(s.latest!!)))
                else -> getString(R.string.settings_cron_source_none)
            },
            Labels.missionHint(ctx, mission)).joinToString("\n")
    }

    private fun renderDetection(s: BoxSheetModel.State) {
        val ctx = requireContext()
        val instant = s.instant
        val motion = instant?.report?.motion
        // Without a motion report from the box, the state reads as unknown in secondary colour and
        // the detail line is emptied.
        if (motion == null) {
            binding.tvDetectionState.text = getString(R.string.settings_detection_state_unknown)
            binding.tvDetectionState.setTextColor(ContextCompat.getColor(ctx, R.color.text_secondary))
            binding.tvDetectionDetail.text = ""
        } else {
            // Detection state as reported by the box: state, regime, period.
            binding.tvDetectionState.text = "● " + listOfNotNull(
                ServiceLevel.motionStateLabel(motion.state),
                motion.regime,
                motion.effectivePeriodS?.let { getString(R.string.sheet_detection_period, it) },
            ).joinToString(" · ")
            // ARMED, TRIGGERED and COOLDOWN all show as OK. Only SUSPENDED is a warning, and any
            // other state uses the primary text colour.
            binding.tvDetectionState.setTextColor(ContextCompat.getColor(ctx, when (motion.state) {
                "ARMED" -> R.color.state_ok // watching is the normal state: not "paused"
                "TRIGGERED", "COOLDOWN" -> R.color.state_ok
                "SUSPENDED" -> R.color.state_warning
                else -> R.color.text_primary
            }))
            // Parts are joined with " · ". Triggers default to 0, the quota appears only when
            // reported, and the stamp uses the instant's own date and time zone.
            binding.tvDetectionDetail.text = listOfNotNull(
                // No reason shown while armed: watching isn't a suspension.
                ServiceLevel.motionReasonLabel(motion.reason)
                    ?.takeIf { motion.state != "ARMED" },
                getString(R.string.settings_detection_triggers_today, motion.triggers ?: 0),
                motion.quotaLeft?.let {
                    getString(R.string.settings_detection_quota_left, it)
                },
                // When the state was read.
                getString(R.string.settings_detection_state_stamp,
                    Ago.dateTimeFr(instant.currentStatsDate, StatsInsights.zone(instant))),
            ).joinToString(" · ")
        }
        // Arm and disarm are usable only when the model has some channel to the box.
        val hasChannel = model.channel() != null
        binding.btnArm.isEnabled = hasChannel
        binding.btnDisarm.isEnabled = hasChannel
        // The sub-blocks are all redrawn on every detection render. Only the tuning block skips
        // work when its values are unchanged.
        renderWindows()
        renderTuning(s)
        renderTrigger(s)
        renderZones(s)
    }

    /** Planned detection windows, derived from the draft schedule. The motion
      * switch lines can be removed from here; lines remain editable in the
      * cron section below. */
    private fun renderWindows() {
        val ctx = requireContext()
        val zone = zone()
        val now = System.currentTimeMillis()
        // Switches and windows are both computed from the draft, not the baseline, so unapplied
        // edits show up in the planned windows at once.
        val switches = MotionSchedule.switches(draft)
        val windows = MotionSchedule.windows(draft, now, zone)
        binding.tvWindowsSource.text = baselineSource
        binding.windowsView.setWindows(windows, zone, now)
        // No switches but untyped task jobs: the windows are unknown, not empty.
        val untyped = switches.isEmpty() && draft.any {
            !it.technical && !it.isCapture() && it.command.startsWith("task_")
        }
        // Unknown wins over empty. Otherwise the windows are listed one per line, followed by the
        // weekly armed total formatted by hours().
        binding.tvWindows.text = when {
            untyped -> getString(R.string.settings_detection_windows_unknown)
            windows.isEmpty() -> getString(R.string.settings_detection_windows_none)
            else -> MotionSchedule.describe(windows).joinToString("\n") +
                "\n" + getString(R.string.settings_detection_windows_total,
                    hours(MotionSchedule.armedMinutesPerWeek(windows)))
        }
        // The rows are rebuilt on each call, so every delete listener holds the job as it was at
        // this render.
        binding.switchesContainer.removeAllViews()
        for (job in switches) {
            val row = ItemCronJobBinding.inflate(
                LayoutInflater.from(ctx), binding.switchesContainer, false)
            // motionSwitch can return null. The == true check counts null as an "off" switch for
            // the label and the colour.
            val on = Crontab.motionSwitch(job.command) == true
            row.tvSchedule.text = (job.expression?.describe() ?: job.schedule) + " → " +
                getString(if (on) R.string.settings_detection_switch_on
                          else R.string.settings_detection_switch_off)
            row.tvCommand.text = job.line
            // Shows the next run after now in the box's zone, or nothing when the line has no
            // parsed expression.
            row.tvMeta.text = job.expression?.next(now, zone)
                ?.let { getString(R.string.sheet_cron_next, Ago.dateTimeFr(it, zone)) }
                .orEmpty()
            row.jobColor.setBackgroundColor(ContextCompat.getColor(ctx,
                if (on) R.color.accent else R.color.state_neutral))
            // The switches live in the draft too (the window computation reads
            // them from there).
            row.btnDelete.visibility = View.VISIBLE
            // remove drops the first element equal to the job and marks the draft dirty. The cron
            // block is redrawn only if it is visible.
            row.btnDelete.setOnClickListener {
                draft.remove(job)
                draftDirty = true
                renderWindows()
                if (binding.sectionCron.visibility == View.VISIBLE) renderCron()
            }
            binding.switchesContainer.addView(row.root)
        }
        // The "draft" marker under the windows follows the same dirty flag as the one under the
        // schedule.
        binding.tvWindowsDraft.visibility = if (draftDirty) View.VISIBLE else View.GONE
        binding.tvWindowsDraft.text = getString(R.string.settings_cron_draft)
        // Apply needs both unapplied edits and a channel to send them over.
        binding.btnWindowsApply.isEnabled =
            draftDirty && model.channel() != null
    }

    /**
     * Examples: 120 gives "2 h", 150 gives "2 h 30", and 65 gives "1 h 05" because the minutes are
     * padded to two digits.
     */
    private fun hours(minutes: Int): String =
        "${minutes / 60} h${if (minutes % 60 == 0) "" else " %02d".format(minutes % 60)}"

    /** Adds a detection window (start, end, days) to the draft as cron lines. */
    private fun addWindowDialog() {
        // The form is built in code: two time fields and seven day check boxes in one vertical
        // layout.
        val ctx = requireContext()
        val form = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(8))
        }
        val start = android.widget.EditText(ctx).apply {
            // The start and end fields come prefilled with 08:00 and 18:00, and the user can edit
            // both.
            hint = getString(R.string.motion_window_start); setText("08:00")
        }
        val end = android.widget.EditText(ctx).apply {
            hint = getString(R.string.motion_window_end); setText("18:00")
        }
        form.addView(start); form.addView(end)
        // Monday→Sunday like a planning from Monday — not like cron.
        val dayBoxes = listOf("Monday", "Tuesday", "Wednesday", "Thursday",
            "Friday", "Saturday", "Sunday").mapIndexed { i, name ->
            android.widget.CheckBox(ctx).apply {
                // The first five boxes, Monday to Friday, start checked.
                text = name; isChecked = i < 5
                form.addView(this)
            }
        }
        // The positive button gets no listener here. Its real listener is set in onShowListener,
        // so invalid input keeps the dialog open instead of dismissing it.
        val dialog = AlertDialog.Builder(ctx)
            .setTitle(R.string.motion_window_title).setView(form)
            .setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok, null).create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                try {
                    // List index plus one, mod 7, gives cron day numbers with Sunday as 0:
                    // Monday→1, Saturday→6, Sunday→0. The default weekdays give {1,2,3,4,5}.
                    val days = dayBoxes.indices.filter { dayBoxes[it].isChecked }
                        .map { (it + 1) % 7 }.toSet()
                    // A parseTime or window failure throws. The catch below turns that into a
                    // field error and leaves the dialog open.
                    val window = MotionWindow(days,
                        MotionWindow.parseTime(start.text.toString().trim()),
                        MotionWindow.parseTime(end.text.toString().trim()))
                    // Through parseLine: lines that don't parse are dropped.
                    val jobs = window.cronLines().mapNotNull { Crontab.parseLine(it) }
                    // The new lines are appended to the draft. Nothing is sent until an apply.
                    for (job in jobs) {
                        draft.add(job)
                    }
                    draftDirty = true
                    renderWindows()
                    if (binding.sectionCron.visibility == View.VISIBLE) renderCron()
                    dialog.dismiss()
                } catch (e: Exception) {
                    // The error is put on the end field whichever value failed, and the dialog
                    // stays open for a correction.
                    end.error = getString(R.string.motion_window_invalid)
                }
            }
        }
        dialog.show()
    }

    /** Detection tuning (the motion_* keys), handled by [DetectionTuningView].
        Only rebuilt when those values change, so the block isn't reset at
        each dump. */
    private fun renderTuning(s: BoxSheetModel.State) {
        // Keeps only the motion_-prefixed keys. With no known config, the map is empty.
        val values = configValues(s).orEmpty()
            .filterKeys { it.startsWith("motion_") }
        // Map equality compares contents, so a dump with identical motion values leaves the
        // existing view and its in-progress edits untouched.
        if (tuningValues == values && binding.detectionTuning.childCount > 0) return
        tuningValues = values
        binding.detectionTuning.removeAllViews()
        // DetectionTuningView calls apply with the changed keys and a done callback, and gets back
        // "" on success or the failure text.
        binding.detectionTuning.addView(DetectionTuningView(
            context = requireContext(),
            values = values,
            apply = { changes, done ->
                val action = UserAction("Sheet",
                    "Detection settings ${changes.keys} · ${model.state.value.tNumber}")
                action.follow(viewLifecycleOwner.lifecycleScope.launch {
                    // The keys go together, and the box's .conf (or its settings read back over
                    // the link) confirms them or says what it refused.
                    val summary = confirmed { client().apply(changes) }
                    // An empty summary means confirmed() caught nothing, so the action is recorded
                    // as done with the number of keys.
                    if (summary.isEmpty()) action.done("${changes.size} key(s) sent")
                    else action.failed(summary)
                    done(summary)
                }, viewLifecycleOwner.lifecycle) },
        ))
    }
    /** The capture on detection and its daily limit — read from the config
        values; editing sends `set conf`. */
    private fun renderTrigger(s: BoxSheetModel.State) {
        // The two rows are rebuilt on each detection render and follow the schema's order.
        val ctx = requireContext()
        binding.triggerContainer.removeAllViews()
        val values = configValues(s)
        // Only the capture-on-detection key and the daily quota key are shown here. renderConfig
        // keeps both out of the generic list.
        val keys = CommandVocabulary.CONFIG_SCHEMA.filter {
            it.name in setOf("motion_capture", "motion_daily_quota") }
        for (key in keys) {
            val row = ItemKvBinding.inflate(LayoutInflater.from(ctx),
                binding.triggerContainer, false)
            // A missing value becomes "" and is shown as "—".
            val current = values?.get(key.name).orEmpty()
            row.tvKey.text = if (key.name == "motion_capture")
                "On detection" else "Daily limit"
            row.tvValue.text = current.ifBlank { "—" }
            // The default is mentioned only when a non-blank current value differs from a declared
            // default.
            row.tvDetail.text = key.description +
                if (!current.isBlank() && key.default != null && current != key.default) " · default ${key.default}" else ""
            // The click edits from the value captured at this render, not from a later state.
            row.root.setOnClickListener { editConfig(key, current) }
            binding.triggerContainer.addView(row.root)
        }
    }

    /** Detection zones: a zone drawn on a photo (motion_zones) or, without
        one, the grid mask. */
    private fun renderZones(s: BoxSheetModel.State) {
        // A non-blank motion_zones value takes precedence over the grid mask.
        val raw = configValues(s)?.get("motion_zones").orEmpty()
        // A drawn zone exists: the grid stays hidden.
        binding.zoneMask.visibility = if (raw.isBlank()) View.VISIBLE else View.GONE
        if (raw.isNotBlank()) {
            binding.tvZones.text = "Zone drawn on a photo. Tap “Draw the zone on a photo” to change it."
            binding.btnZonesApply.visibility = View.GONE
            // With a drawn zone, any pending grid draft is discarded so it cannot be applied
            // later.
            zoneDraft = null
            return
        }
        // A missing or non-integer mask counts as 0xFFF, the twelve low bits all set. bitCount
        // then gives 12.
        val current = configValues(s)?.get(ZONE_KEY)?.toIntOrNull() ?: 0xFFF
        val shown = zoneDraft ?: current
        binding.zoneMask.mask = shown
        binding.tvZones.text = getString(R.string.settings_detection_zones_count,
            Integer.bitCount(shown), shown)
        // Apply shows only for a draft that differs from the current mask, so drawing back to the
        // current mask hides it again.
        binding.btnZonesApply.visibility = if (zoneDraft != null && zoneDraft != current) View.VISIBLE else View.GONE
        binding.btnZonesApply.text = getString(R.string.settings_detection_zones_apply, shown)
        // The apply button stays visible but disabled while there is no channel.
        binding.btnZonesApply.isEnabled = model.channel() != null
    }

    private fun sendPlain(command: String) {
        val ctx = requireContext()
        val action = com.elsavik.link.util.UserAction("Sheet", "$command · ${model.state.value.tNumber}")
        action.follow(viewLifecycleOwner.lifecycleScope.launch {
            // Executed responses are cut to 60 characters, and queued references to 8 in the
            // console line.
            when (val outcome = model.send(ctx, command)) {
                is CommandChannel.Outcome.Failed -> { action.failed(outcome.reason); console.log("$command ✗ ${outcome.reason}") }
                is CommandChannel.Outcome.Executed -> { action.done("executed: ${outcome.response.take(60)}"); console.log("$command → ${outcome.response.take(60)}") }
                is CommandChannel.Outcome.Queued -> {
                    action.done("queued (sms ${outcome.reference})"); console.log(getString(R.string.control_queued, command, outcome.reference.take(8)))
                    // By SMS, the box's next .conf tells whether it took the command.
                    val refusal = confirmed {
                        client().read().refusals.lastOrNull { it.command == command }?.let { error(it.reason) }
                    }
                    // An empty result means no refusal was found for the command, so it is logged
                    // as applied.
                    console.log(if (refusal.isEmpty()) getString(R.string.config_applied, command)
                        else "$command ✗ $refusal")
                }
            }
        }, viewLifecycleOwner.lifecycle)
    }

    /** The conf client of this box. */
    private fun client() = BoxConfClient(requireContext().applicationContext, model.state.value.deviceId)

    /** Runs [block]; gives why it failed, or "" when it did not. */
    private suspend fun confirmed(block: suspend () -> Unit): String = try {
        // Runs the block and returns "" when it completes without throwing.
        block(); ""
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that a coroutine stopped by the view lifecycle ends, instead
        // of being reported as a failed apply.
        throw e
    } catch (e: Exception) {
        // Falls back to the exception's class name when there is no message, so a failure never
        // comes back as "".
        e.message ?: e.javaClass.simpleName
    }

    private fun renderCron() {
        val ctx = requireContext()
        val zone = zone()
        val now = System.currentTimeMillis()
        // Midnight of today in the box's zone anchors the timeline and the same-day test below.
        val midnight = StatsInsights.midnight(now, zone)
        // With motion declared, the motion switches are shown in the detection
        // block, not here.
        val hideSwitches = model.state.value.mission.detectsMotion
        // Hiding only filters what is shown. Motion switches stay in the draft and are still sent
        // on apply.
        val jobs = draft.filterNot { hideSwitches && it.isMotionSwitch() }

        // The timeline preview receives the same filtered jobs as the list below it.
        binding.timelinePreview.setJobs(jobs, midnight, zone, now)

        binding.cronContainer.removeAllViews()
        for (job in jobs) {
            val row = ItemCronJobBinding.inflate(
                LayoutInflater.from(ctx), binding.cronContainer, false)
            // Uses the expression's description when it parsed, otherwise the raw schedule text.
            row.tvSchedule.text = (job.expression?.describe() ?: job.schedule) +
                if (job.technical) " · ${getString(R.string.sheet_cron_technical)}" else ""
            row.tvCommand.text = job.command
            // Disabled jobs show a disabled label instead of their next run.
            row.tvMeta.text = when {
                !job.enabled -> getString(R.string.sheet_cron_disabled)
                else -> job.expression?.next(now, zone)?.let {
                    // A run before the next midnight shows only the clock, e.g. 23:00 today. A run
                    // at 01:00 tomorrow shows the date and time.
                    val sameDay = it - midnight < android.text.format.DateUtils.DAY_IN_MILLIS
                    getString(R.string.sheet_cron_next,
                        if (sameDay) Ago.clockFr(it, zone) else Ago.dateTimeFr(it, zone))
                }.orEmpty()
            }
            // Colours are picked in order: disabled, then technical, then burst, then video, and
            // every other family gets the accent.
            row.jobColor.setBackgroundColor(ContextCompat.getColor(ctx, when {
                !job.enabled -> R.color.state_neutral
                job.technical -> R.color.text_hint
                job.family == "burst" -> R.color.blue_200
                job.family == "video" -> R.color.state_warning
                else -> R.color.accent
            }))
            // Disabled rows are dimmed to 55 % opacity.
            row.root.alpha = if (job.enabled) 1f else 0.55f

            row.swEnabled.visibility = View.VISIBLE
            row.swEnabled.isChecked = job.enabled
            // Technical jobs are not toggled from here.
            row.swEnabled.isEnabled = !job.technical
            // The job is found again by equality and replaced with an enabled or disabled copy. If
            // it is no longer in the draft, nothing changes.
            row.swEnabled.setOnCheckedChangeListener { _, on ->
                if (job.technical) return@setOnCheckedChangeListener
                val i = draft.indexOf(job)
                if (i >= 0) {
                    draft[i] = job.copy(enabled = on)
                    draftDirty = true
                    renderCron()
                }
            }
            // Technical jobs get no delete button, just as their switch is disabled.
            row.btnDelete.visibility = if (job.technical) View.GONE else View.VISIBLE
            row.btnDelete.setOnClickListener {
                // Deleting marks the draft dirty and rebuilds only this list. The detection
                // windows update on the next render.
                draft.remove(job)
                draftDirty = true
                renderCron()
            }
            binding.cronContainer.addView(row.root)
        }
        // The daily capture count is taken over the whole draft, including switches hidden from
        // the list.
        binding.tvCronExpected.text = getString(R.string.sheet_cron_expected_day,
            Crontab.capturesPerDay(draft, midnight, zone))
        binding.tvCronDraft.visibility =
            if (draftDirty) View.VISIBLE else View.GONE
        binding.tvCronDraft.text = getString(R.string.settings_cron_draft)
        // Same rule as the windows' apply button: dirty draft and a channel.
        binding.btnCronApply.isEnabled = draftDirty && model.channel() != null
    }

    // --- Modification of the schedule ---

    /** A new schedule line from its ingredients: time, capture family (or a
     * free command) and post action, built with this box's capture defaults.
     * The preview shows the exact line before it is added. */
    private fun addLineDialog() {
        // The form is built in code. The device id is read once, so the defaults come from the box
        // open when the dialog started.
        val ctx = requireContext()
        val deviceId = model.state.value.deviceId
        val form = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), 0)
        }
        // threshold 0 together with the click listener shows every preset on tap. The field also
        // accepts a typed expression.
        val time = AutoCompleteTextView(ctx).apply {
            setAdapter(ArrayAdapter(ctx,
                android.R.layout.simple_list_item_1, CommandVocabulary.CRON_PRESETS))
            setText(CommandVocabulary.CRON_PRESETS.first())
            threshold = 0
            setOnClickListener { showDropDown() }
        }
        val families = listOf("Photo", "Burst", "Video", "Free command")
        val family = AutoCompleteTextView(ctx).apply {
            setAdapter(ArrayAdapter(ctx, android.R.layout.simple_list_item_1, families))
            // TYPE_NULL makes the family a pick-only field. setText with filter false avoids
            // narrowing the dropdown to the current text.
            setText(families[0], false); inputType = InputType.TYPE_NULL
            setOnClickListener { showDropDown() }
        }
        val post = AutoCompleteTextView(ctx).apply {
            setAdapter(ArrayAdapter(ctx,
                android.R.layout.simple_list_item_1, CommandVocabulary.POST))
            setText("send", false); inputType = InputType.TYPE_NULL
            setOnClickListener { showDropDown() }
        }
        // The free field is visible only for "Free command". updatePreview switches it with the
        // post field.
        val free = EditText(ctx).apply {
            hint = "capture image size M send"
            visibility = View.GONE
        }
        val preview = TextView(ctx).apply {
            typeface = Typeface.MONOSPACE
            textSize = 12f
            setTextColor(ContextCompat.getColor(ctx, R.color.text_secondary))
        }
        val invalid = TextView(ctx).apply {
            textSize = 12f
            setTextColor(ContextCompat.getColor(ctx, R.color.state_error))
        }

        fun label(title: String) = TextView(ctx).apply {
            text = title
            setTextColor(ContextCompat.getColor(ctx, R.color.text_hint))
            textSize = 12f
        }

        // One resolver for the preview and the final line: capture family →
        // this box's defaults with the chosen post action; free command as typed.
        fun commandOf(): String? {
            // Indexes 0 to 2 map to capture types. "Free command", or any text not in the list,
            // falls through to the free field.
            val type = when (families.indexOf(family.text.toString())) {
                0 -> "image"
                1 -> "burst"
                2 -> "video"
                else -> null
            }
            // A blank free command gives null. A capture command uses this box's saved defaults
            // with the chosen post action, and gives null when validate() reports any problem.
            return if (type == null) free.text.toString().trim().ifBlank { null }
            else BoxCaptureDefaults.load(ctx, deviceId, type)
                .copy(post = post.text.toString())
                .takeIf { it.validate().isEmpty() }
                ?.build()
        }

        fun updatePreview() {
            // Index 3 is "Free command". It shows the free field and hides the post-action field,
            // and the other families do the reverse.
            val isFree = families.indexOf(family.text.toString()) == 3
            free.visibility = if (isFree) View.VISIBLE else View.GONE
            post.visibility = if (isFree) View.GONE else View.VISIBLE
            val expr = time.text.toString().trim()
            val cmd = commandOf()
            val parsed = CronExpression.parse(expr)
            // A bad schedule is reported before a bad command. The preview appears only when both
            // are valid.
            invalid.text = when {
                parsed == null -> getString(R.string.settings_cron_invalid_schedule)
                cmd == null -> getString(R.string.capture_invalid)
                else -> ""
            }
            preview.text = if (parsed != null && cmd != null)
                getString(R.string.settings_cron_preview, "${parsed.describe()} → $cmd")
            else ""
        }

        // Every field, including the pick-only ones, triggers a new preview, so choosing from a
        // dropdown updates it too.
        for (field in listOf<EditText>(time, family, post, free)) {
            field.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) { updatePreview() }
            })
        }
        form.addView(label(getString(R.string.settings_cron_schedule))); form.addView(time)
        form.addView(label(getString(R.string.settings_cron_family))); form.addView(family)
        form.addView(label(getString(R.string.settings_cron_post))); form.addView(post)
        form.addView(label(getString(R.string.settings_cron_command))); form.addView(free)
        form.addView(preview); form.addView(invalid)
        // Fills the preview once for the initial presets before the dialog is shown.
        updatePreview()

        AlertDialog.Builder(ctx)
            .setTitle(R.string.settings_cron_add).setView(form)
            .setPositiveButton(R.string.ok) { _, _ ->
                val expr = time.text.toString().trim()
                val command = commandOf()
                // Checked again on OK with the same resolvers. When invalid, the dialog closes
                // without adding anything.
                if (CronExpression.isValid(expr) && command != null) {
                    // The new line is appended to the draft. Nothing is sent until an apply.
                    draft.add(CronJob(expr, command))
                    draftDirty = true
                    renderCron()
                }
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    /** One explicit confirmation before sending the draft: the commands, the
     * channel, and a warning when it goes by SMS. The result line moves below the row of the
     * apply button [from], in the section where the apply was made. */
    private fun confirmApply(from: View) {
        val ctx = requireContext()
        // The button's parent is taken as its row. The single shared result line is moved to just
        // after that row, so it can sit under the detection or the schedule section.
        val row = from.parent as View
        (binding.tvCronResult.parent as ViewGroup).removeView(binding.tvCronResult)
        (row.parent as ViewGroup).let { it.addView(binding.tvCronResult, it.indexOfChild(row) + 1) }
        // With no channel, the reason appears in the result line and no confirmation dialog opens.
        val channel = model.channel() ?: run {
            binding.tvCronResult.text = getString(R.string.settings_cron_no_channel)
            binding.tvCronResult.visibility = View.VISIBLE
            return
        }
        // The commands are only listed in the dialog. The lines actually sent hold every enabled,
        // non-technical job as "schedule command", so disabled jobs are left out.
        val commands = Crontab.applyCommands(draft)
        val lines = draft.filter { it.enabled && !it.technical }.map { "${it.schedule} ${it.command}" }
        val via = model.channelLabel(ctx)
        // The SMS warning is added only when the current channel is SMS.
        val message = getString(R.string.settings_cron_apply_message, via,
            commands.joinToString("\n") { "  $it" }) +
            if (channel == com.elsavik.link.config.CommandChannel.Channel.SMS)
                "\n\n" + getString(R.string.settings_cron_apply_sms_warning) else ""
        AlertDialog.Builder(ctx)
            .setTitle(getString(R.string.settings_cron_apply_title, model.state.value.tNumber))
            .setMessage(message)
            .setPositiveButton(R.string.settings_apply) { _, _ -> apply(commands, lines, via) }
            .setNegativeButton(R.string.cancel, null).show()
    }

    private fun apply(commands: List<String>, lines: List<String>, via: String) {
        val action = com.elsavik.link.util.UserAction("Sheet",
            "Apply schedule via $via (${commands.size} command(s)) · ${model.state.value.tNumber}")
        // Both apply buttons are disabled while the send runs. The render at the end sets them
        // again from the dirty flag and the channel.
        binding.btnCronApply.isEnabled = false
        binding.btnWindowsApply.isEnabled = false
        binding.tvCronResult.visibility = View.VISIBLE
        action.follow(viewLifecycleOwner.lifecycleScope.launch {
            // The schedule goes whole; the box's .conf (or its crontab read back over the link)
            // confirms it or says why it refused.
            val failure = confirmed {
                // No config keys go with it, only the schedule. Progress messages from the client
                // are written straight into the result line.
                client().applyAll(emptyMap(), BoxConfClient.Schedule(lines)) { binding.tvCronResult.text = it }
            }
            // Failures are also logged to the console, with the list of commands that were
            // attempted.
            if (failure.isNotEmpty()) console.log("${commands.joinToString()} ✗ $failure")
            val summary = if (failure.isEmpty()) "${commands.size} command(s) sent $via" else failure
            binding.tvCronResult.text = summary
            // Only a confirmed apply clears the draft; after a failure it stays dirty, and a new
            // apply sends it again.
            if (failure.isEmpty()) {
                action.done(summary)
                draftDirty = false
                // Re-reads the dump over the badge so the baseline follows the applied schedule.
                if (model.directUsable) model.loadLocal()
            } else action.failed(summary)
            // Rendering after either outcome resyncs a clean draft from the model's jobs and
            // re-enables the buttons.
            render(model.state.value)
        }, viewLifecycleOwner.lifecycle)
    }

    /** Per-family capture defaults (image, burst, video), edited with the
     * capture settings sheet; a long press resets a family. */
    private fun renderDefaults() {
        val ctx = requireContext()
        val deviceId = model.state.value.deviceId
        binding.defaultsContainer.removeAllViews()
        for ((family, labelRes) in listOf(
            "image" to R.string.capture_image,
            "burst" to R.string.capture_burst,
            "video" to R.string.capture_video,
        )) {
            val row = ItemKvBinding.inflate(LayoutInflater.from(ctx),
                binding.defaultsContainer, false)
            // One builder per family, loaded for this device.
            val builder = com.elsavik.link.config.BoxCaptureDefaults
                .load(ctx, deviceId, family)
            row.tvKey.text = getString(labelRes)
            row.tvValue.text = builder.summary()
            // Where these values come from: the box or this phone.
            row.tvDetail.text = builder.build() + "\n" + getString(
                if (com.elsavik.link.config.BoxCaptureDefaults.has(ctx, deviceId, family))
                    R.string.settings_defaults_box else R.string.settings_defaults_phone)
            // Saving from the sheet stores the updated builder for this device and redraws all
            // three rows.
            row.root.setOnClickListener {
                CaptureSettingsSheet(ctx, builder) { updated ->
                    BoxCaptureDefaults.save(ctx, deviceId, updated)
                    renderDefaults()
                }.show()
            }
            // The reset is offered only when has() is true. The listener returns true in every
            // case, so a long press never also counts as a click.
            row.root.setOnLongClickListener {
                // Phone back to default: stop keeping what was tuned here.
                if (com.elsavik.link.config.BoxCaptureDefaults.has(ctx, deviceId, family))
                    AlertDialog.Builder(ctx).setMessage(R.string.settings_defaults_reset)
                        .setPositiveButton(R.string.ok) { _, _ ->
                            com.elsavik.link.config.BoxCaptureDefaults.clear(ctx, deviceId, family)
                            renderDefaults()
                        }.setNegativeButton(R.string.cancel, null).show()
                true
            }
            binding.defaultsContainer.addView(row.root)
        }
    }

    // --- Box configuration ---

    private fun renderConfig(s: BoxSheetModel.State, mission: ServiceLevel.Mission) {
        val ctx = requireContext()
        binding.configContainer.removeAllViews()
        val values = configValues(s)
        val latest = s.latest
        // The hint joins the config's source and the mission label.
        val base = listOf(
            when {
                s.localConfig != null -> getString(R.string.settings_config_hint_local)
                latest != null -> getString(R.string.settings_config_hint_stats,
                    Ago.dateTimeFr(latest.currentStatsDate, StatsInsights.zone(latest)))
                else -> getString(R.string.settings_config_hint_none)
            },
            getString(R.string.settings_config_hint_mission, Labels.mission(ctx, mission)),
        )
        binding.tvConfigHint.text = base.joinToString(" ")
        // Without any values, only the hint is shown. The rows were already cleared above.
        if (values == null) return
        // The mission has its own row; motion keys only show when the mission
        // detects motion, minus the trigger keys and the zone mask, which have
        // their own blocks.
        for (key in CommandVocabulary.CONFIG_SCHEMA.filter {
            // Example: when the mission does not detect motion, every key in the motion category
            // is dropped. When it does, the trigger keys and the zone mask are still left to their
            // own blocks.
            it.name != "mission" &&
            (it.category != "motion" ||
                (mission.detectsMotion && it.name !in TRIGGER_KEYS && it.name != ZONE_KEY))
        }) {
            val row = ItemKvBinding.inflate(LayoutInflater.from(ctx),
                binding.configContainer, false)
            // A missing value is shown as "—" and passed to the editor as "".
            val current = values[key.name].orEmpty()
            row.tvKey.text = key.name
            row.tvValue.text = current.ifBlank { "—" }
            row.tvDetail.text = key.description +
                if (current.isNotBlank() && key.default != null && current != key.default)
                    " · default ${key.default}" else ""
            row.root.setOnClickListener { editConfig(key, current) }
            binding.configContainer.addView(row.root)
        }
    }

    /** One key's edit: typing or choice (if the vocabulary closes the
     * value), then validation and confirmation. */
    private fun editConfig(key: CommandVocabulary.ConfigKey, current: String) {
        val ctx = requireContext()
        // A key with allowed values gets a pick-only dropdown. Other keys get free text, with a
        // signed-number keyboard for integer keys.
        val input: View = if (key.allowed.isNotEmpty()) {
            // Vocabulary that closes the value: it is chosen, not typed.
            AutoCompleteTextView(ctx).apply {
                setAdapter(android.widget.ArrayAdapter(ctx,
                    android.R.layout.simple_list_item_1, key.allowed))
                setText(current, false)
                inputType = android.text.InputType.TYPE_NULL
                setOnClickListener { showDropDown() }
            }
        } else EditText(ctx).apply {
            setText(current); setSelection(current.length)
            if (key.type == "integer")
                inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                    android.text.InputType.TYPE_NUMBER_FLAG_SIGNED
        }
        val form = android.widget.LinearLayout(ctx).apply {
            setPadding(dp(20), dp(8), dp(20), 0)
            addView(input, android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        // AutoCompleteTextView is itself an EditText, so the first branch handles both kinds of
        // input. The value is trimmed.
        fun value() = when (input) {
            is EditText -> input.text.toString().trim()
            is AutoCompleteTextView -> input.text.toString().trim()
            else -> ""
        }
        AlertDialog.Builder(ctx)
            .setTitle(getString(R.string.settings_config_edit_title, key.name))
            .setMessage(key.description).setView(form)
            .setPositiveButton(R.string.settings_apply) { _, _ ->
                val new = value()
                // An invalid value is only logged to the console, and the dialog closes anyway.
                val problem = validate(key, new)
                if (problem != null) {
                    console.log(getString(R.string.settings_config_invalid,
                        key.name, problem)); return@setPositiveButton
                }
                // A second dialog names the key, the value, the box and the channel before
                // anything is sent.
                AlertDialog.Builder(ctx)
                    .setMessage(getString(R.string.settings_config_confirm,
                        key.name, new, model.state.value.tNumber, model.channelLabel(ctx)))
                    .setPositiveButton(R.string.settings_send) { _, _ ->
                        sendConfig(key.name, new)
                    }
                    .setNegativeButton(R.string.cancel, null).show()
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * Checks run in order: blank, then allowed values, then integer range. Examples for an integer
     * key with min 1: " " gives "empty", "abc" gives "integer expected", "0" gives "minimum 1".
     * null means valid.
     */
    private fun validate(key: CommandVocabulary.ConfigKey, value: String): String? = when {
        value.isBlank() -> "empty"
        key.allowed.isNotEmpty() && value !in key.allowed ->
            "values: ${key.allowed.joinToString(", ")}"
        key.type == "integer" -> {
            val number = value.toIntOrNull()
            when {
                number == null -> "integer expected"
                key.min != null && number < key.min -> "minimum ${key.min}"
                key.max != null && number > key.max -> "maximum ${key.max}"
                else -> null
            }
        }
        else -> null
    }

    /**
     * Sends a config edit with [BoxConfClient]: straight to the box when it is reachable over the
     * direct link, otherwise as a `set conf` by SMS, confirmed by the box's .conf.
     */
    private fun sendConfig(key: String, value: String) {
        val ctx = requireContext()
        val action = com.elsavik.link.util.UserAction("Sheet",
            "set conf $key = $value · ${model.state.value.tNumber}")
        action.follow(viewLifecycleOwner.lifecycleScope.launch {
            // A single key is sent through the same client call as the tuning block, and
            // confirmed() turns any failure into text.
            val failure = confirmed { client().apply(mapOf(key to value)) }
            if (failure.isNotEmpty()) {
                action.failed(failure); console.log("set conf $key ✗ $failure")
            } else {
                action.done("set via ${model.channelLabel(ctx)}")
                console.log(getString(R.string.settings_config_sent, key,
                    model.channelLabel(ctx)))
            }
            // Over the badge, re-read the box so the shown values follow the edit.
            if (model.directUsable) model.loadLocal()
        }, viewLifecycleOwner.lifecycle)
    }

    /**
     * The box's zone comes from its latest stats. Before any stats, the phone's default zone is
     * used.
     */
    private fun zone(): TimeZone =
        model.state.value.latest?.let { StatsInsights.zone(it) } ?: TimeZone.getDefault()

    /**
     * Truncates toward zero, e.g. 20 dp at density 2.75 gives 55 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * The binding is dropped when the view goes, so this fragment no longer references the
     * destroyed views.
     */
    override fun onDestroyView() { _binding = null; super.onDestroyView() }

    /**
     * TRIGGER_KEYS and ZONE_KEY are used by renderConfig to keep these keys out of the generic
     * list, and ZONE_KEY also by the grid mask code.
     */
    private companion object {
        /** Motion keys kept out of the generic config list. */
        val TRIGGER_KEYS = listOf("motion_capture", "motion_period", "motion_confirm",
            "motion_cooldown", "motion_daily_quota")

        /** Config key of the detection grid mask. */
        const val ZONE_KEY = "motion_zone_mask"
    }
}
