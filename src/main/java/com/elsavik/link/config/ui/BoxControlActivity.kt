/*
 * Drives one box, chosen from the launching intent or typed into the box field, with all state
 * kept in this activity's fields. Each edit of the box field updates deviceId and calls
 * refreshChannels, which reads BoxSession and BackendSession to decide which channel buttons show,
 * which channel is selected, and whether to start the one-time journal load. Commands come from
 * the typed field or from a capture preset built by CaptureBuilder. Both go through send, which
 * checks the box, the channel and any confirmation, and then through dispatch, which runs
 * CommandChannel.send in lifecycleScope and writes the outcome into the in-memory journal. loadBox
 * fetches fleet info and the forfait and sets assigned, which is passed to every send.
 */
package com.elsavik.link.config.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.elsavik.link.R
import com.elsavik.link.backend.BackendSession
import com.elsavik.link.box.ui.BoxDetailActivity
import com.elsavik.link.box.ui.BoxLogsActivity
import com.elsavik.link.boxlink.BoxSession
import com.elsavik.link.boxlink.ui.BoxConnectActivity
import com.elsavik.link.boxlink.ui.FramingActivity
import com.elsavik.link.config.CaptureBuilder
import com.elsavik.link.config.CapturePresets
import com.elsavik.link.config.CommandChannel
import com.elsavik.link.config.CommandVocabulary
import com.elsavik.link.databinding.ActivityBoxControlBinding
import com.elsavik.link.fleet.BackendApi
import com.elsavik.link.ui.SecureActivity
import com.elsavik.link.util.AppLog
import com.elsavik.link.util.ScreenTrace
import com.elsavik.link.util.UserAction
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The per-box control screen: pick a box, send commands over the direct or SMS
 * channel, compose image/burst/video captures from saved presets, keep a short
 * journal, and open live view — reusing the session when this box is the one
 * connected, else a connect the user chooses.
 */
class BoxControlActivity : SecureActivity(), ScreenTrace.Described {

    private lateinit var binding: ActivityBoxControlBinding
    /**
     * Derived from deviceId: 42 gives "T-42", and 0 or any negative value gives "no box".
     */
    override val screenDescription: String get() = if (deviceId > 0) "T-$deviceId" else "no box"

    /**
     * 0 means no box is chosen. loadBox, send, openConfig and the logs row all check for a value
     * above 0 before acting.
     */
    private var deviceId: Int = 0

    /** The box's forfait, when the backend holds one. */
    var forfaitIri: String? = null

    /** Whether the box is site-assigned — carried for the send path. */
    var assigned: Boolean = true

    /**
     * Starts as SMS. refreshChannels can move it to DIRECT when SMS is not possible but a direct
     * session is.
     */
    private var channel: CommandChannel.Channel = CommandChannel.Channel.SMS
    /**
     * The last command built from a preset, shown under the capture cards. It is set both when
     * presets are edited and when a capture is fired.
     */
    private var lastComposed: String? = null
    /**
     * Keyed by capture family name. Filled in onCreate for every family in
     * CommandVocabulary.FAMILIES. A missing key falls back to a fresh CaptureBuilder(family)
     * wherever it is read.
     */
    private val presets: MutableMap<String, CaptureBuilder> = mutableMapOf()
    /**
     * Newest entry first, because log inserts at index 0. Only the first six entries are ever
     * displayed, but the list itself is never trimmed.
     */
    private val journal = mutableListOf<String>()
    /**
     * Set before the load starts, so the box journal is requested at most once per activity
     * instance, even if that request fails.
     */
    private var journalLoaded: Boolean = false

    /**
     * Assigned in onCreate before any text listener that uses it is attached.
     */
    private lateinit var suggestions: SuggestionAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBoxControlBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra yields 0, so the screen opens with no box chosen.
        deviceId = intent.getIntExtra(EXTRA_DEVICE, 0)

        binding.btnBack.setOnClickListener { onBackPressedDispatcher.onBackPressed() }

        // ── Composer: vocabulary completion per keystroke ──────────────────────
        suggestions = SuggestionAdapter { cmd: CommandVocabulary.Command ->
            binding.inputCommand.setText(cmd.name)
            // Puts the cursor after the completed name so typing continues from there.
            binding.inputCommand.setSelection(cmd.name.length)
        }
        binding.suggestions.layoutManager = LinearLayoutManager(this)
        binding.suggestions.adapter = suggestions

        // ── Pick the box ───────────────────────────────────────────────────────
        if (deviceId > 0) binding.inputBox.setText(deviceId.toString())
        // Only Done on the keyboard triggers the backend lookup. Ordinary typing just updates
        // deviceId.
        binding.inputBox.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) { loadBox(); true } else false
        }
        // Parses the field on every change: "T-17" or " 17 " gives 17, and "abc" gives 0. Channels
        // are recomputed each time, so direct availability follows the typed number.
        binding.inputBox.addTextChangedListener(afterChanged { txt ->
            deviceId = txt.trim().removePrefix("T-").toIntOrNull() ?: 0
            refreshChannels()
        })

        binding.inputCommand.addTextChangedListener(afterChanged { txt ->
            suggestions.submitList(CommandVocabulary.complete(txt))
        })
        binding.inputCommand.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) { sendTyped(); true } else false
        }
        binding.btnSend.setOnClickListener { sendTyped() }

        // ── Channel choice (only legal ones are pressable) ─────────────────────
        binding.btnChannelDirect.setOnClickListener { selectChannel(CommandChannel.Channel.DIRECT) }
        binding.btnChannelSms.setOnClickListener { selectChannel(CommandChannel.Channel.SMS) }

        // ── Capture presets ────────────────────────────────────────────────────
        CommandVocabulary.FAMILIES.forEach { presets[it] = CapturePresets.load(this, it) }
        // These literal family names are the keys looked up in presets. A family missing from
        // FAMILIES still works through the fresh-builder fallback in editCapture and fire.
        binding.btnImageSettings.setOnClickListener { editCapture("image") }
        binding.btnBurstSettings.setOnClickListener { editCapture("burst") }
        binding.btnVideoSettings.setOnClickListener { editCapture("video") }
        binding.btnImageCapture.setOnClickListener { fire("image") }
        binding.btnBurstCapture.setOnClickListener { fire("burst") }
        binding.btnVideoCapture.setOnClickListener { fire("video") }

        // ── Footer ─────────────────────────────────────────────────────────────
        binding.btnConnect.setOnClickListener { offerConnection() }
        binding.btnDisconnect.setOnClickListener { disconnect() }
        binding.rowLiveView.setOnClickListener { openLiveView() }
        binding.rowConfig.setOnClickListener { openConfig() }
        binding.rowLogs.setOnClickListener {
            if (deviceId > 0) BoxLogsActivity.open(this, deviceId)
            else Toast.makeText(this, "Pick a box first", Toast.LENGTH_SHORT).show()
        }

        // Shows the whole vocabulary before anything is typed.
        suggestions.submitList(CommandVocabulary.COMMANDS)
        // Summaries are rendered after the presets are loaded. Channels are computed before
        // loadBox so the cards reflect the current session while the lookup runs.
        renderCapture()
        refreshChannels()
        if (deviceId > 0) loadBox()
    }

    override fun onResume() {
        super.onResume()
        // Returning from the connect screen or live view can change what is
        // available; recompute rather than trusting what was on screen before.
        refreshChannels()
    }

    // ── The box ────────────────────────────────────────────────────────────────

    private fun loadBox() {
        // The id is captured once so the fleet lookup and the forfait lookup ask about the same
        // box even if the field is edited meanwhile.
        val id = deviceId
        if (id <= 0) return
        // Until the fleet confirms a site for this box, it is treated as unassigned.
        assigned = false
        binding.tvBoxDetail.text = getString(R.string.control_box_loading)

        // The coroutine is tied to the activity lifecycle. CancellationException is rethrown below
        // so cancellation is not shown as a lookup error.
        lifecycleScope.launch {
            try {
                // Only the first result for the single requested id is used. An empty result is
                // reported as an unknown box.
                val info = BackendApi.fleet(listOf(id)).firstOrNull()
                if (info == null) {
                    binding.tvBoxDetail.text = getString(R.string.control_box_unknown, "T-$id")
                    forfaitIri = null
                } else {
                    forfaitIri = BackendApi.forfaitIri(id)
                    // Counts as assigned only when the fleet reports a site name; a project name
                    // alone does not count.
                    assigned = info.siteName != null
                    // For example, site "North", firmware "2.1" and no forfait give "North · fw
                    // 2.1 · " followed by the no-SIM string. If every part is null, the blank
                    // result falls back to the T-number.
                    val detail = listOfNotNull(
                        info.siteName ?: info.projectName,
                        info.firmware?.let { "fw $it" },
                        if (forfaitIri == null) getString(R.string.control_no_sim) else null,
                    ).joinToString(" · ")
                    binding.tvBoxDetail.text = detail.ifBlank { info.tNumber }
                }
                refreshChannels()
            } catch (c: CancellationException) {
                throw c
            } catch (t: Exception) {
                // On failure the detail line shows the exception message, or its class name when
                // there is no message. Channels are not recomputed on this path.
                binding.tvBoxDetail.text =
                    getString(R.string.control_box_error, t.message ?: t.javaClass.simpleName)
            }
        }
    }

    /**
     * Recompute which cards are live and which channel can legally send. The direct
     * card is hidden when there is no direct session for this box.
     */
    fun refreshChannels() {
        val sessionConnected = BoxSession.isConnected
        // Matches the session's box name against the chosen number, e.g. "T-17" with deviceId 17.
        // direct, on the next line, depends only on configurationApi(deviceId) being non-null.
        val connectedTheRightBox =
            sessionConnected && BoxSession.boxName.removePrefix("T-").toIntOrNull() == deviceId
        val direct = BoxSession.configurationApi(deviceId) != null
        // SMS needs both a chosen box and a backend login.
        val sms = deviceId > 0 && BackendSession.isLoggedIn()

        binding.btnChannelDirect.visibility = if (direct) View.VISIBLE else View.GONE
        binding.btnChannelDirect.isEnabled = direct
        binding.btnChannelSms.isEnabled = sms

        // Choose a sensible default and stop pointing at a card that has gone.
        if (channel == CommandChannel.Channel.DIRECT && !direct) channel = CommandChannel.Channel.SMS
        // When neither channel is possible, channel is left as it was; send later rejects it
        // against CommandChannel.available.
        if (channel == CommandChannel.Channel.SMS && !sms && direct) channel = CommandChannel.Channel.DIRECT
        paintChannel()

        // The first matching case wins. With a session open on another box and no direct API, the
        // other-box hint shows even when SMS is available.
        binding.tvChannelHint.text = when {
            direct && channel == CommandChannel.Channel.DIRECT ->
                getString(R.string.control_hint_direct, BoxSession.boxName)
            sessionConnected && !direct ->
                getString(R.string.control_hint_other_box, BoxSession.boxName)
            sms -> getString(R.string.control_hint_sms)
            else -> getString(R.string.control_hint_none)
        }

        // Live view rides the direct session, and only when it is *this* box's.
        binding.tvLiveViewSub.setText(
            if (connectedTheRightBox) R.string.control_liveview_sub
            else R.string.control_liveview_needs_direct
        )
        // Connect stays offered unless the session belongs to this box. Disconnect shows whenever
        // any session is open, including one on another box.
        binding.btnConnect.visibility = if (connectedTheRightBox) View.GONE else View.VISIBLE
        binding.btnDisconnect.visibility = if (sessionConnected) View.VISIBLE else View.GONE

        // Load the box's recent command journal once, when a direct session is available.
        if (direct && !journalLoaded) {
            journalLoaded = true
            loadBoxJournal()
        }
    }

    /**
     * Only recolours the buttons: accent for the selected channel, secondary text colour for the
     * other. Enabled state is left to refreshChannels.
     */
    private fun paintChannel() {
        val accent = ContextCompat.getColor(this, R.color.accent)
        val muted = ContextCompat.getColor(this, R.color.text_secondary)
        binding.btnChannelDirect.setTextColor(if (channel == CommandChannel.Channel.DIRECT) accent else muted)
        binding.btnChannelSms.setTextColor(if (channel == CommandChannel.Channel.SMS) accent else muted)
    }

    /**
     * refreshChannels can override the choice at once; for example, picking DIRECT with no direct
     * session reverts it to SMS.
     */
    private fun selectChannel(next: CommandChannel.Channel) {
        channel = next
        paintChannel()
        refreshChannels()
    }

    /** Recent commands for this box, read from the direct session. */
    private fun loadBoxJournal() {
        lifecycleScope.launch {
            try {
                // Without a session API the coroutine ends quietly and the journal stays as it
                // was.
                val api = BoxSession.api ?: return@launch
                // The command list is read on the IO dispatcher and treated as a JSON array of
                // rows.
                val rows = withContext(Dispatchers.IO) { api.commands() }
                val recent = buildList {
                    for (i in 0 until rows.length()) {
                        val row = rows.optJSONObject(i) ?: continue
                        // Rows without a command text are skipped. A blank result, or the literal
                        // "null", is shown as pending, e.g. "reboot → pending".
                        val text = row.optString("command").takeIf { it.isNotBlank() } ?: continue
                        val out = row.optString("result").takeIf { it.isNotBlank() && it != "null" }
                        add(if (out != null) "$text → $out" else "$text → pending")
                    }
                }.takeLast(4)
                // The last four rows are kept and reversed so the final row comes first. They are
                // only added when nothing has been logged yet, so lines already written by log are
                // never mixed with them.
                if (recent.isNotEmpty() && journal.isEmpty()) {
                    journal.addAll(recent.asReversed())
                    binding.tvJournal.text = journal.take(6).joinToString("\n")
                }
            } catch (c: CancellationException) {
                throw c
            } catch (t: Exception) {
                AppLog.d("Command", "box journal unavailable: ${t.javaClass.simpleName}")
            }
        }
    }

    // ── Capture ────────────────────────────────────────────────────────────────

    private fun renderCapture() {
        // A family without a preset shows an empty summary.
        binding.tvImageSummary.text = presets["image"]?.summary().orEmpty()
        binding.tvBurstSummary.text = presets["burst"]?.summary().orEmpty()
        binding.tvVideoSummary.text = presets["video"]?.summary().orEmpty()
        binding.tvCaptureCommand.text = lastComposed ?: ""
    }

    private fun editCapture(family: String) {
        val current = presets[family] ?: CaptureBuilder(family)
        // The callback stores and persists the edited builder, then rebuilds the preview command
        // from it.
        CaptureSettingsSheet(this, current) { updated ->
            presets[family] = updated
            CapturePresets.save(this, updated)
            lastComposed = updated.build()
            renderCapture()
        }.show()
    }

    /**
     * Compose and send a capture of [family] with its saved settings. The settings
     * are validated first, and the composed command is shown before it is sent.
     */
    private fun fire(family: String) {
        val builder = presets[family] ?: CaptureBuilder(family)
        // Any reported problem blocks the send. The dialog's positive button reopens the editor
        // for this family.
        val problems = builder.validate()
        if (problems.isNotEmpty()) {
            AlertDialog.Builder(this)
                .setTitle(R.string.capture_invalid)
                .setMessage(problems.joinToString("\n"))
                .setPositiveButton(R.string.control_capture_settings) { _, _ -> editCapture(family) }
                .setNegativeButton(R.string.cancel, null)
                .show()
            return
        }

        // The preview is updated before send runs, so the composed command stays visible even if
        // send refuses it.
        lastComposed = builder.build()
        renderCapture()
        send(lastComposed!!, fromBuilder = true)
    }

    // ── Compose & send ─────────────────────────────────────────────────────────

    private fun sendTyped() {
        // Surrounding whitespace is dropped, and a blank field sends nothing.
        val text = binding.inputCommand.text.toString().trim()
        if (text.isEmpty()) return
        send(text, fromBuilder = false)
    }

    private fun send(command: String, fromBuilder: Boolean) {
        // Without a box, the refusal is shown in the box detail line rather than the journal.
        if (deviceId <= 0) {
            binding.tvBoxDetail.text = getString(R.string.control_pick_box_first)
            return
        }
        // Checked against CommandChannel.available rather than button state, since channel may not
        // have been recomputed since the session changed.
        if (channel !in CommandChannel.available(deviceId)) {
            log(getString(R.string.control_no_channel))
            return
        }

        // A disruptive command is confirmed before it goes out.
        if (CommandVocabulary.isDisruptive(command)) {
            // The command is dispatched only from the positive button; cancelling drops it.
            AlertDialog.Builder(this)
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
        // One user action covers the whole send.
        val action = UserAction("Command", "$command via $channel · T-$deviceId${if (fromBuilder) " (builder)" else ""}")
        // Send and capture buttons stay disabled while a send is in flight so a second one cannot
        // start. They are re-enabled once any outcome returns.
        binding.btnSend.isEnabled = false
        setCaptureEnabled(false)
        val job = lifecycleScope.launch {
            val outcome = CommandChannel.send(this@BoxControlActivity, command, channel, deviceId, assigned)
            binding.btnSend.isEnabled = true
            setCaptureEnabled(true)
            // The action record keeps up to 60 characters of a response and the journal up to 80;
            // a queued reference is cut to 8 characters.
            when (outcome) {
                is CommandChannel.Outcome.Executed -> {
                    action.done("executed: ${outcome.response.take(60)}")
                    log("$command → ${outcome.response.take(80)}")
                }
                is CommandChannel.Outcome.Queued -> {
                    action.done("queued (sms ${outcome.reference})")
                    log(getString(R.string.control_queued, command, outcome.reference.take(8)))
                }
                is CommandChannel.Outcome.Failed -> {
                    action.failed(outcome.reason)
                    log("$command ✗ ${outcome.reason}")
                }
            }
            // The typed text is cleared only after an executed or queued send, so a failure leaves
            // it for a retry. Builder sends never touch the field.
            if (!fromBuilder && outcome !is CommandChannel.Outcome.Failed) {
                binding.inputCommand.setText("")
            }
        }
        action.follow(job, lifecycle)
    }

    private fun setCaptureEnabled(enabled: Boolean) {
        binding.btnImageCapture.isEnabled = enabled
        binding.btnBurstCapture.isEnabled = enabled
        binding.btnVideoCapture.isEnabled = enabled
    }

    /**
     * Stamps each line with the local time as HH:mm, puts it at the top and redraws the newest
     * six.
     */
    private fun log(line: String) {
        val stamp = SimpleDateFormat("HH:mm", Locale.ENGLISH).format(Date())
        journal.add(0, "$stamp  $line")
        binding.tvJournal.text = journal.take(6).joinToString("\n")
    }

    // ── Connection & peripherals ───────────────────────────────────────────────

    /** Offer the two ways onto a box, BLE and NFC, each named by what to do. */
    private fun offerConnection() {
        // The dialog title names the box, or uses the screen title when no box is chosen.
        val who = if (deviceId > 0) "T-$deviceId" else getString(R.string.control_title)
        val options = arrayOf(
            "${getString(R.string.control_connect_ble)}\n${getString(R.string.control_connect_ble_sub)}",
            "${getString(R.string.control_connect_nfc)}\n${getString(R.string.control_connect_nfc_sub)}",
        )
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.control_connect_title, who))
            .setItems(options) { _, which ->
                when (which) {
                    // The BLE choice (index 0) opens the connect screen directly. The NFC choice
                    // (index 1) first shows steps, and its positive button opens the same screen.
                    0 -> startActivity(Intent(this, BoxConnectActivity::class.java))
                    1 -> AlertDialog.Builder(this)
                        .setTitle(R.string.control_connect_nfc)
                        .setMessage(R.string.control_connect_nfc_steps)
                        .setPositiveButton(R.string.control_connect) { _, _ ->
                            startActivity(Intent(this, BoxConnectActivity::class.java))
                        }
                        .setNegativeButton(R.string.cancel, null)
                        .show()
                }
            }
            .show()
    }

    /**
     * The box-side close runs on the IO dispatcher before the local close. The channel refresh
     * afterwards hides the direct card and disconnect button.
     */
    private fun disconnect() {
        lifecycleScope.launch {
            // Close the session on the box first; a failure there is ignored.
            runCatching { withContext(Dispatchers.IO) { BoxSession.api?.closeSession() } }
            // The local session is closed even when the box-side close threw.
            BoxSession.close()
            refreshChannels()
            log(getString(R.string.control_disconnected))
        }
    }

    /**
     * Uses the same box-name match as refreshChannels, so live view opens only for this box's own
     * session.
     */
    private fun openLiveView() {
        if (BoxSession.isConnected &&
            BoxSession.boxName.removePrefix("T-").toIntOrNull() == deviceId
        ) {
            startActivity(Intent(this, FramingActivity::class.java))
        } else {
            startActivity(Intent(this, BoxConnectActivity::class.java))
        }
    }

    private fun openConfig() {
        // Does nothing when no box is chosen.
        if (deviceId > 0) BoxDetailActivity.open(this, deviceId, BoxDetailActivity.PAGE_SETTINGS)
    }

    /**
     * Only the after-change callback is forwarded; a null Editable is passed on as "".
     */
    private fun afterChanged(action: (String) -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) = action(s?.toString() ?: "")
    }

    companion object {
        private const val EXTRA_DEVICE = "device"

        /**
         * Passing null leaves out the extra, so the screen opens with no box chosen.
         */
        fun open(ctx: Context, deviceId: Int? = null) {
            val intent = Intent(ctx, BoxControlActivity::class.java)
            if (deviceId != null) intent.putExtra(EXTRA_DEVICE, deviceId)
            ctx.startActivity(intent)
        }
    }
}
