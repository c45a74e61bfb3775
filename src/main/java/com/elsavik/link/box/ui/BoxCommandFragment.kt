/*
 * Runs the command screen for one box. Typed text is completed against CommandVocabulary into
 * tappable chips, while capture presets are edited and validated into command strings. Both paths
 * meet in send, which checks that the current channel is offered by CommandChannel.available and
 * confirms disruptive commands before dispatch runs CommandChannel.send in the view lifecycle
 * scope. Each outcome lands in a small in-memory journal capped at MAX_RECENT, along with the
 * fleet's last command and the live box's stored commands, and renderRecent redraws that journal.
 * The view binding is dropped in onDestroyView, while the journal, presets and channel stay in
 * fragment fields.
 */
package com.elsavik.link.box.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.elsavik.link.R
import com.elsavik.link.backend.BackendSession
import com.elsavik.link.boxlink.BoxSession
import com.elsavik.link.config.CaptureBuilder
import com.elsavik.link.config.CapturePresets
import com.elsavik.link.config.CommandChannel
import com.elsavik.link.config.CommandVocabulary
import com.elsavik.link.config.ui.CaptureSettingsSheet
import com.elsavik.link.config.ui.CommandViews
import com.elsavik.link.databinding.FragmentBoxCommandBinding
import com.elsavik.link.fleet.Ago
import com.elsavik.link.fleet.BackendApi
import com.elsavik.link.fleet.FleetStore
import com.elsavik.link.util.AppLog
import com.elsavik.link.util.UserAction
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The command surface for one box: an autocomplete terminal, the file families, and the capture
 * builders for photo / burst / video, with a journal of recent commands.
 *
 * Commands go out over the channel chosen in [refreshChannels]: direct to the live box when the
 * session can configure this box, SMS otherwise. Disruptive commands are confirmed first.
 */
class BoxCommandFragment : Fragment() {

    /**
     * Set between onCreateView and onDestroyView; code that may run after the view is gone checks
     * this field rather than the binding getter.
     */
    private var _binding: FragmentBoxCommandBinding? = null
    /**
     * Throws if read while _binding is null, so only use it while the view exists.
     */
    private val binding get() = _binding!!

    /**
     * Stays 0 when neither the host activity nor the arguments supply an id, which makes
     * onViewCreated stop early.
     */
    private var deviceId: Int = 0
    /**
     * Starts as SMS and is only switched to DIRECT by refreshChannels; send refuses to dispatch
     * when this channel is not in CommandChannel.available.
     */
    private var channel: CommandChannel.Channel = CommandChannel.Channel.SMS
    /**
     * True until loadBox sees a row without a site name; passed through to CommandChannel.send
     * unchanged.
     */
    private var assigned: Boolean = true
    /**
     * Last command string produced by a capture builder, shown under the builders and sent by
     * fire.
     */
    private var lastComposed: String? = null

    /**
     * Keyed by family name ("image", "burst", "video"); editCapture and fire fall back to a fresh
     * CaptureBuilder when a key is missing.
     */
    private val presets: MutableMap<String, CaptureBuilder> = linkedMapOf()

    /** One recent command: what was sent, its result, when (0 if unknown), and where it came from. */
    data class Recent(val command: String, val detail: String, val at: Long, val source: String)
    /**
     * Newest-first in insertion order, at most MAX_RECENT entries, one per command + source pair;
     * lives as long as the fragment, not the view.
     */
    private val journal = mutableListOf<Recent>()
    /**
     * Set before the backfill starts and never reset, so the box journal is fetched at most once
     * per fragment instance, even if that fetch fails.
     */
    private var journalLoaded = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentBoxCommandBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Hosted inside BoxDetailActivity the id comes from the activity; standalone, from an arg.
        deviceId = (activity as? BoxDetailActivity)?.boxId
            ?: arguments?.getInt(ARG_DEVICE) ?: 0
        // With no valid id nothing is wired up, so the buttons and the input field stay inert.
        if (deviceId <= 0) return

        // ---- autocomplete terminal ----
        binding.inputCommand.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Each edit redraws the suggestion chips from the full current text.
            override fun afterTextChanged(s: Editable?) { renderCompletion(s?.toString().orEmpty()) }
        })
        // Only the IME send action is consumed; returning false for other actions leaves them to
        // the default handling.
        binding.inputCommand.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) { sendTyped(); true } else false
        }
        binding.btnSend.setOnClickListener { sendTyped() }

        // ---- capture presets + builders ----
        CommandVocabulary.FAMILIES.forEach { f -> presets[f] = CapturePresets.load(requireContext(), f) }
        // Settings buttons only edit and save a preset; the capture buttons validate the preset
        // and send it.
        binding.btnImageSettings.setOnClickListener { editCapture("image") }
        binding.btnBurstSettings.setOnClickListener { editCapture("burst") }
        binding.btnVideoSettings.setOnClickListener { editCapture("video") }
        binding.btnImageCapture.setOnClickListener { fire("image") }
        binding.btnBurstCapture.setOnClickListener { fire("burst") }
        binding.btnVideoCapture.setOnClickListener { fire("video") }

        // ---- photo gallery ----
        binding.rowPhotos.setOnClickListener { BoxPhotosActivity.open(requireContext(), deviceId) }

        // refreshChannels runs before loadBox, so the channel and the hint are already set when
        // the fleet's last command is seeded into the journal.
        renderFileFamilies()
        renderCompletion("")
        renderCapture()
        refreshChannels()
        loadBox()
    }

    /**
     * The live session may have connected, disconnected or switched boxes while the screen was
     * paused, so the channel and the photos hint are re-evaluated.
     */
    override fun onResume() {
        super.onResume()
        if (_binding != null) { refreshChannels(); renderRecent() }
    }

    /**
     * Shows this box's site/project/label: from the fleet row ([FleetStore]) when the fleet is loaded,
     * else from a direct fleet read for this id.
     */
    private fun loadBox() {
        // Reads the current FleetStore snapshot once; later fleet updates do not refresh this
        // label.
        val row = FleetStore.state.value.box(deviceId)
        if (row != null) {
            // A box with no site name counts as unassigned, even when it has a project name.
            assigned = row.siteName != null
            // If both names and the label are null the join is empty, so the T-number is shown
            // instead; site "A" with label "B" gives "A · B".
            binding.tvBoxDetail.text = listOfNotNull(row.siteName ?: row.projectName, row.identity?.label)
                .joinToString(" · ").ifBlank { row.tNumber }
            // Seed "recent" with this box's last command from the fleet snapshot.
            row.lastCommand?.let { remember(Recent(it.text, it.status?.lowercase() ?: "sent", it.sentAt, "server")) }
            renderRecent()
            return
        }
        // Not in the fleet cache — read this box from the backend.
        binding.tvBoxDetail.text = getString(R.string.control_box_loading)
        // Launched in the view lifecycle scope, so the read is cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val box = BackendApi.fleet(listOf(deviceId)).firstOrNull()
                assigned = box?.siteName != null
                binding.tvBoxDetail.text = box?.let {
                    // The label still comes from the cached identities map, even though the box
                    // row itself is read from the backend.
                    val id = FleetStore.state.value.identities[deviceId]
                    listOfNotNull(it.siteName ?: it.projectName, id?.label).joinToString(" · ").ifBlank { it.tNumber }
                } ?: getString(R.string.control_box_unknown, "T-$deviceId")
            } catch (e: CancellationException) {
                // Rethrown so that a cancelled read ends the coroutine instead of being shown as
                // an error.
                throw e
            } catch (e: Exception) {
                // Falls back to the exception class name when the message is null.
                binding.tvBoxDetail.text = getString(R.string.control_box_error, e.message ?: e.javaClass.simpleName)
            }
        }
    }

    /**
     * Choose the dispatch channel for this box: direct when the live session can configure this box
     * ([BoxSession.configurationApi]), SMS otherwise.
     */
    private fun refreshChannels() {
        val liveActive = BoxSession.isConnected
        // Parses the session's box name after stripping "T-"; "T-42" matches deviceId 42, and a
        // name that is not a number never matches.
        val wifiTargetsThisBox = liveActive && BoxSession.boxName.removePrefix("T-").toIntOrNull() == deviceId
        // The DIRECT channel depends on configurationApi returning non-null, which is a separate
        // test from the name match used for the photos row.
        val onWifiBox = BoxSession.configurationApi(deviceId) != null
        val loggedIn = BackendSession.isLoggedIn()
        channel = if (onWifiBox) CommandChannel.Channel.DIRECT else CommandChannel.Channel.SMS
        binding.tvChannelHint.text = when {
            onWifiBox && channel == CommandChannel.Channel.DIRECT ->
                getString(R.string.control_hint_direct, BoxSession.boxName)
            // A live session to a different box still leaves this box on SMS and says so.
            liveActive && !onWifiBox -> getString(R.string.control_hint_other_box, BoxSession.boxName)
            loggedIn -> getString(R.string.control_hint_sms)
            else -> getString(R.string.control_hint_none)
        }
        // The photos row needs the live session to be on this box.
        binding.tvPhotosSub.setText(
            if (wifiTargetsThisBox) R.string.control_box_photos_sub else R.string.control_box_photos_needs_direct,
        )
        // Backfill this session's journal from the live box's stored commands, once, in the background.
        if (onWifiBox && !journalLoaded) { journalLoaded = true; loadBoxJournal() }
    }

    /** Push a dispatch onto the journal, newest first, de-duplicated by command + source. */
    private fun remember(entry: Recent) {
        // Re-sending the same command from the same source moves it to the front with its new
        // detail instead of adding a second row.
        journal.removeAll { it.command == entry.command && it.source == entry.source }
        journal.add(0, entry)
        // Drops the oldest entries once the list exceeds MAX_RECENT.
        while (journal.size > MAX_RECENT) journal.removeLast()
    }

    /** Render the journal into the "recent" block. Rebuilds the rows in place — cheap, small list. */
    private fun renderRecent() {
        val host = binding.recentCommands
        host.removeAllViews()
        // An empty journal shows a single hint line instead of rows.
        if (journal.isEmpty()) { host.addView(hint(getString(R.string.command_recent_none))); return }
        // Box-sourced entries have time 0 and so sort after timed ones; the sort is stable, so
        // entries with equal times keep their journal order.
        for (entry in journal.sortedByDescending { it.at }.take(MAX_RECENT)) {
            val row = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_recent_command, host, false)
            row.findViewById<TextView>(R.id.tvCommand)!!.text = entry.command
            // The detail is skipped when blank and the relative time when unknown (0); the source
            // is always shown.
            val meta = listOfNotNull(
                entry.detail.takeUnless { it.isBlank() },
                entry.at.takeIf { it > 0L }?.let { Ago.fr(requireContext(), it) },
                entry.source,
            ).joinToString(" · ")
            row.findViewById<TextView>(R.id.tvDetail)!!.text = meta
            // A replay goes back through send, so the channel check and the disruptive-command
            // confirmation apply again, and a non-failed replay clears the input field.
            row.findViewById<View>(R.id.btnReplay)!!.setOnClickListener { send(entry.command, fromBuilder = false) }
            host.addView(row)
        }
    }

    /** Backfill the journal from the live box's own stored commands. */
    private fun loadBoxJournal() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Gives up quietly when there is no live API, and journalLoaded stays true.
                val api = BoxSession.api ?: return@launch
                val rows = withContext(Dispatchers.IO) { api.commands() }
                // Skips array slots that are not objects or that have a blank command; a blank or
                // literal "null" result becomes "pending".
                val fromBox = (0 until rows.length()).mapNotNull { i ->
                    val o = rows.optJSONObject(i) ?: return@mapNotNull null
                    val cmd = o.optString("command").takeUnless { it.isBlank() } ?: return@mapNotNull null
                    val result = o.optString("result").takeUnless { it.isBlank() || it == "null" }
                    Recent(cmd, result ?: "pending", 0L, "box")
                }.takeLast(MAX_RECENT).asReversed()
                fromBox.forEach { e ->
                    if (journal.none { it.command == e.command && it.source == e.source }) journal.add(e)
                }
                while (journal.size > MAX_RECENT) journal.removeLast()
                // The journal is updated even if the view is gone; it is only redrawn when there
                // is a view.
                if (_binding != null) renderRecent()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only the exception class is logged, and the journal is left as it was.
                AppLog.d(LOG, "box journal unavailable: ${e.javaClass.simpleName}")
            }
        }
    }

    // ---- 1. file families ----

    private fun renderFileFamilies() {
        binding.fileFamilies.removeAllViews()
        // One tappable row per Family value, each opening that family in BoxFilesActivity.
        BoxFilesActivity.Family.values().forEach { fam ->
            val row = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_file_family, binding.fileFamilies, false)
            row.findViewById<TextView>(R.id.tvFamily)!!.text = fam.label
            row.findViewById<TextView>(R.id.tvFamilyHint)!!.text = fam.hint
            row.setOnClickListener { BoxFilesActivity.open(requireContext(), deviceId, fam) }
            binding.fileFamilies.addView(row)
        }
    }

    // ---- 2. autocomplete ----

    private fun renderCompletion(typed: String) {
        val host = binding.suggestionChips
        host.removeAllViews()
        // The vocabulary receives the raw text, while the preview and the emptiness checks use the
        // text with leading whitespace removed.
        val stripped = typed.trimStart()
        val suggestions = CommandVocabulary.complete(typed)

        // Preview of the line being typed.
        binding.tvComposing.visibility = if (stripped.isBlank()) View.GONE else View.VISIBLE
        binding.tvComposing.text = stripped
        binding.tvTermHelp.text = ""

        // At most MAX_CHIPS suggestions are shown; the rest are dropped.
        suggestions.take(MAX_CHIPS).forEach { s ->
            host.addView(CommandViews.chip(
                requireContext(),
                CommandViews.term(typed, s),
                s.kind,
                s.impact == CommandVocabulary.Impact.DISRUPTIVE,
                s.summary,
            ) {
                // Tapping a chip puts the command name into the field, cursor at the end.
                binding.inputCommand.setText("${s.name} ")
                // setText fires the text watcher, so the chips are recomputed for "name " straight
                // away.
                binding.inputCommand.setSelection(binding.inputCommand.text?.length ?: 0)
            })
        }
        if (suggestions.isEmpty() && stripped.isNotBlank()) {
            // Shown only when something is typed and nothing matches.
            binding.tvTermHelp.text = getString(R.string.command_complete_done)
        }
    }

    private fun sendTyped() {
        // Surrounding whitespace is trimmed, and blank input sends nothing.
        val text = binding.inputCommand.text?.toString()?.trim().orEmpty()
        if (text.isEmpty()) return
        send(text, fromBuilder = false)
    }

    // ---- 3. capture builders ----

    private fun renderCapture() {
        // A missing preset shows an empty summary rather than failing.
        binding.tvImageSummary.text = presets["image"]?.summary().orEmpty()
        binding.tvBurstSummary.text = presets["burst"]?.summary().orEmpty()
        binding.tvVideoSummary.text = presets["video"]?.summary().orEmpty()
        binding.tvCaptureCommand.text = lastComposed.orEmpty()
    }

    private fun editCapture(family: String) {
        // Changes made in the sheet are applied only through its callback; cancelling leaves the
        // stored preset unchanged.
        val current = presets[family] ?: CaptureBuilder(family)
        CaptureSettingsSheet(requireContext(), current) { built ->
            presets[family] = built
            CapturePresets.save(requireContext(), built)
            // Editing only composes and shows the command; nothing is sent until a capture button
            // is pressed.
            lastComposed = built.build()
            renderCapture()
        }.show()
    }

    private fun fire(family: String) {
        val b = presets[family] ?: CaptureBuilder(family)
        // Any validation problem blocks the send and lists the problems one per line, with a
        // shortcut to the settings sheet.
        val problems = b.validate()
        if (problems.isNotEmpty()) {
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.capture_invalid)
                .setMessage(problems.joinToString("\n"))
                .setPositiveButton(R.string.control_capture_settings) { _, _ -> editCapture(family) }
                .setNegativeButton(R.string.cancel, null)
                .show()
            return
        }
        lastComposed = b.build()
        renderCapture()
        // fromBuilder=true keeps the typed text in the input field after the send.
        send(requireNotNull(lastComposed), fromBuilder = true)
    }

    // ---- 4. shared dispatch with confirm ----

    private fun send(command: String, fromBuilder: Boolean) {
        val available = CommandChannel.available(deviceId)
        // An unavailable channel is recorded in the journal rather than shown as an error.
        if (channel !in available) { log(command, getString(R.string.control_no_channel)); return }

        // A disruptive command is only dispatched from the dialog's positive button; cancelling
        // leaves no journal entry.
        if (CommandVocabulary.isDisruptive(command)) {
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.control_confirm_title)
                .setMessage(getString(R.string.control_confirm_message, command, "T-$deviceId"))
                .setPositiveButton(R.string.control_send) { _, _ -> dispatch(command, fromBuilder) }
                .setNegativeButton(R.string.cancel, null)
                .show()
            return
        }
        dispatch(command, fromBuilder)
    }

    private fun dispatch(command: String, fromBuilder: Boolean) {
        // A disabled send button marks a command in flight, so any second dispatch, typed or from
        // a builder, is dropped silently until the first one returns.
        if (!binding.btnSend.isEnabled) return
        val via = channel
        val action = UserAction(LOG, "$command via $via · T-$deviceId${if (fromBuilder) " (builder)" else ""}")
        binding.btnSend.isEnabled = false
        // The capture buttons are disabled together with the send button and re-enabled when the
        // result arrives.
        setCaptureEnabled(false)
        val job = viewLifecycleOwner.lifecycleScope.launch {
            val result = CommandChannel.send(requireContext(), command, channel, deviceId, assigned)
            // Uses the nullable binding because the view may be gone by the time the send returns.
            _binding?.btnSend?.isEnabled = true
            setCaptureEnabled(true)
            when (result) {
                is CommandChannel.Outcome.Executed -> {
                    // The response is cut to 60 characters for the action record and to 80 for the
                    // journal.
                    action.done("executed: ${result.response.take(60)}")
                    log(command, result.response.take(80))
                }
                is CommandChannel.Outcome.Queued -> {
                    action.done("queued (sms ${result.reference})")
                    // Only the first 8 characters of the SMS reference appear in the journal.
                    log(command, getString(R.string.control_queued_short, result.reference.take(8)))
                }
                is CommandChannel.Outcome.Failed -> {
                    action.failed(result.reason); log(command, "✗ ${result.reason}")
                }
            }
            // A failed command keeps its text for a retry; commands from a builder never touch the
            // field.
            if (!fromBuilder && result !is CommandChannel.Outcome.Failed) binding.inputCommand.setText("")
        }
        // Hands the launched job and the view lifecycle to the UserAction created above.
        action.follow(job, viewLifecycleOwner.lifecycle)
    }

    private fun setCaptureEnabled(enabled: Boolean) {
        // Called from the dispatch coroutine after the result arrives, when the view may already
        // be destroyed.
        if (_binding == null) return
        binding.btnImageCapture.isEnabled = enabled
        binding.btnBurstCapture.isEnabled = enabled
        binding.btnVideoCapture.isEnabled = enabled
    }

    private fun log(command: String, detail: String) {
        // Local sends are stamped with the current time and labelled "this phone", so they stay
        // distinct from box and server entries for the same command.
        remember(Recent(command, detail, System.currentTimeMillis(), "this phone"))
        if (_binding != null) renderRecent()
    }

    /**
     * Builds the 13sp hint line used for the empty journal, with 6dp of vertical padding.
     */
    private fun hint(text: String): TextView = TextView(requireContext()).apply {
        this.text = text
        textSize = 13f
        setTextColor(ContextCompat.getColor(requireContext(), R.color.text_hint))
        setPadding(0, dp(6), 0, dp(6))
    }

    /**
     * Truncates toward zero: 6dp at density 2.75 gives 16 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    override fun onDestroyView() {
        // Dropping the binding releases the view tree, while the journal, presets and
        // journalLoaded survive for the next view.
        _binding = null
        super.onDestroyView()
    }

    companion object {
        /**
         * Argument key read in onViewCreated when the fragment has no BoxDetailActivity host.
         */
        private const val ARG_DEVICE = "device"
        private const val MAX_CHIPS = 14
        /**
         * Caps the stored journal and the rendered journal rows at the same size.
         */
        private const val MAX_RECENT = 8
        private const val LOG = "Command"

        /** Formats a timestamp as local 24 h "HH:mm". */
        fun stamp(at: Long): String =
            SimpleDateFormat("HH:mm", Locale.ENGLISH).format(Date(at))
    }
}
