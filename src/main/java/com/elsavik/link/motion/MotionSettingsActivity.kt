/*
 * Builds, entirely in code, a scrolling screen for a connected box's motion detection: arm and
 * disarm, a tuning view, a diagnostic test with its frame, schema-driven parameter editors and a
 * cron-style window editor. Every network action goes through perform, which refuses to start
 * while another block runs or before the first load succeeds, disables every registered button,
 * launches the block in lifecycleScope and writes any error into the status text. onCreate loads
 * config, status and schedule in that order, then renders them, and only when all of that succeeds
 * does loaded become true. renderSettings rebuilds the editors map that saveSettings reads, and
 * renderSchedule stores the crontab that applySchedule sends back.
 */
package com.elsavik.link.motion

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope

import com.elsavik.link.boxlink.BoxApi
import com.elsavik.link.boxlink.BoxSession
import com.elsavik.link.ui.SecureActivity

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

class MotionSettingsActivity : SecureActivity() {
    private lateinit var api: BoxApi
    private lateinit var content: LinearLayout
    private lateinit var status: TextView
    private lateinit var picture: ImageView
    private lateinit var fields: LinearLayout
    private lateinit var tuning: LinearLayout
    /**
     * Filled by renderSettings with one reader per editor; each reader returns the value to send,
     * or throws with a message when the input is empty, not a number or out of range.
     */
    private val editors = mutableMapOf<String, () -> String>()
    /**
     * Holds every button created by button(), including ones that only open a screen or dialog;
     * perform disables them all while a block runs.
     */
    private val controls = mutableListOf<Button>()
    private lateinit var schedule: EditText
    private lateinit var scheduleInfo: TextView
    /**
     * Crontab text from the last schedule response, sent back unchanged with the next window list;
     * it stays empty until a schedule has been rendered.
     */
    private var expectedCrontab = ""
    /**
     * True for the duration of one perform block; while it is set, further perform calls return
     * without doing anything.
     */
    private var busy = false
    /**
     * Becomes true only at the end of the initial load; while false, perform ignores calls that
     * require loading and leaves every button disabled.
     */
    private var loaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a session API the activity closes before any view is built.
        api = BoxSession.api ?: return finish()
        title = "Detection · " + BoxSession.boxName
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 16, 24, 32)
        }
        setContentView(ScrollView(this).apply { addView(content) })
        text("Change and motion monitoring", 22f)
        status = text("Loading…")
        button("Refresh status") { perform { refreshStatus() } }
        button("Arm") { perform { armAndRender() } }
        button("Disarm") { perform { disarmAndRender() } }
        text("Detection settings", 20f)
        button("Draw the zone on a photo") {
            startActivity(Intent(this, MotionZoneActivity::class.java))
        }
        tuning = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(tuning)
        text("Diagnostics", 18f)
        text("In instant mode, the diagnostic reads the monitoring state. In spaced mode, it compares an observation with the reference.")
        button("Test without triggering a capture") { perform { showTestResult() } }
        picture = ImageView(this).apply {
            adjustViewBounds = true
            minimumHeight = 120
        }
        content.addView(picture)
        text("Reference · current scene · difference")
        text("Advanced parameters", 20f)
        text("Monitoring requires a Detection or Hybrid mission, motion_detection enabled and an arm order. Battery, temperature and light protections still take priority.")
        fields = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(fields)
        button("Save parameters") { saveSettings() }
        text("Time windows", 20f)
        scheduleInfo = text("")
        text("Box local time. Each window uses one motion on order and one motion off order. Avoid overlapping windows; the last applicable order decides whether detection is armed. Other tasks are kept.")
        schedule = EditText(this).apply {
            minLines = 4
            gravity = Gravity.TOP
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            textSize = 14f
        }
        content.addView(schedule)
        button("Add a window") { addWindow() }
        button("Save windows") {
            // Lines are trimmed and empty ones dropped, so an emptied text box sends an empty
            // list.
            val windows = schedule.text.toString().lines()
                .map(String::trim).filter(String::isNotEmpty)
            AlertDialog.Builder(this).setTitle("Apply the windows?")
                .setMessage(windows.joinToString("\n").ifEmpty { "Remove the detection windows. The current arm order will be kept." })
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Apply") { _, _ ->
                    perform { applySchedule(windows) }
                }
                .show()
        }
        // The initial load skips the loaded check, since loaded is still false. The three fetches
        // run one after another; if any throws, rendering stops there, loaded stays false and the
        // buttons remain disabled.
        perform(requireLoaded = false) {
            val config = withContext(Dispatchers.IO) { fetchConfig() }
            val current = withContext(Dispatchers.IO) { fetchStatus() }
            val times = withContext(Dispatchers.IO) { fetchSchedule() }
            renderSettings(config)
            renderSchedule(times)
            renderStatus(current)
            loaded = true
        }
    }

    /** Fetches the current motion status. */
    private fun fetchStatus(): JSONObject = api.motionStatus()

    /** Fetches the motion detection schedule. */
    private fun fetchSchedule(): JSONObject = api.motionSchedule()

    /**
     * Fetches the config. No dispatcher switch here, so callers choose where this call runs.
     */
    private fun fetchConfig(): JSONObject = api.config()

    /** Fetches the motion status and renders it. Only the fetch moves to IO. */
    private suspend fun refreshStatus() {
        val status = withContext(Dispatchers.IO) { fetchStatus() }
        renderStatus(status)
    }

    /** Arms detection and returns the server's response. */
    private fun armMotion(): JSONObject = api.motionArm(true)

    private suspend fun armAndRender() {
        val json = withContext(Dispatchers.IO) { armMotion() }
        renderStatus(json)
    }

    private suspend fun disarmAndRender() {
        val json = withContext(Dispatchers.IO) { api.motionArm(false) }
        renderStatus(json)
    }

    /** Sends the schedule lines, renders the result, then reloads the status. */
    private suspend fun applySchedule(lines: List<String>) {
        // The edited lines go with the crontab from the last renderSchedule; the response is
        // rendered as the new schedule, which also replaces expectedCrontab.
        val applied = withContext(Dispatchers.IO) {
            api.motionSchedule(JSONArray(lines), expectedCrontab)
        }
        renderSchedule(applied)
        refreshStatus()
    }

    private fun configureMotion(changes: Map<String, String>) =
        api.motionConfigure(JSONObject(changes))

    /**
     * Failures are caught here and reported through done rather than in the status line, so
     * perform's error handling does not see them. On success the response status is shown and the
     * whole settings area, tuning view included, is rebuilt from a fresh config.
     */
    private suspend fun applySettings(changes: Map<String, String>, done: (String) -> Unit) {
        try {
            val response = withContext(Dispatchers.IO) { configureMotion(changes) }
            renderStatus(response.getJSONObject("status"))
            val fresh = withContext(Dispatchers.IO) { fetchConfig() }
            renderSettings(fresh)
            done("Settings applied.")
        } catch (exc: Exception) {
            done("Settings not applied: ${exc.message}")
        }
    }

    /**
     * Errors propagate to the caller, unlike applySettings, and the settings are not reloaded
     * here.
     */
    private suspend fun saveParameters(values: JSONObject) {
        val status = withContext(Dispatchers.IO) {
            api.motionConfigure(values).getJSONObject("status")
        }
        renderStatus(status)
    }

    // Show what the monitor just decided (verdict + score) and the captured frame.
    private suspend fun showTestResult() {
        val r = withContext(Dispatchers.IO) { api.motionTest() }
        // Instant mode shows no verdict line; other modes show verdict, motion code and score, so
        // code 2 and score 37 end in "· code 2 · score 37".
        val line = if (r.optString("mode") == "instant") {
            "Instant\n"
        } else {
            "${r.optString("verdict")} · code ${r.optInt("motionCode")} · score ${r.optInt("score")}\n"
        }
        // The first matching case wins, so an autoCalibration reference stage is reported even in
        // instant mode.
        val note = when {
            r.optString("referenceStage") == "autoCalibration" ->
                "Exposure calibrated: keep the scene still and run the test again to set the manual reference."
            r.optString("mode") == "instant" -> {
                val instant = r.optJSONObject("instant")
                val ready = if (instant?.optBoolean("ready") == true) "ready" else "waiting"
                "Continuous monitoring: $ready. Automatic triggers stay active."
            }
            r.optBoolean("referenceOnly") -> "Reference captured: now change the scene, then run the test again."
            else -> "Test complete, no capture triggered."
        }
        status.text = line + note
        // No frame is fetched in instant mode, so the picture is cleared; in other modes bytes
        // that do not decode also clear it.
        val bytes = if (r.optString("mode") == "instant") {
            null
        } else {
            withContext(Dispatchers.IO) { api.motionFrame() }
        }
        picture.setImageBitmap(bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) })
    }

    /**
     * Replaces the status text, then appends the last trigger and the time zone when the response
     * has them.
     */
    private fun renderStatus(json: JSONObject) {
        val state = json.optString("state")
        val regime = json.optString("regime")
        // Known reason codes become readable text; an unknown code is shown as it is, and a
        // missing one gives an empty line.
        val reason = mapOf(
            "streaming" to "Continuous monitoring active",
            "warmingUp" to "Camera starting up",
            "disabledOrDisarmed" to "Feature disabled, incompatible mission or disarmed",
            "dailyQuota" to "Daily quota reached",
            "lowLight" to "Not enough light",
            "thermal" to "High temperature",
            "phoneBattery" to "Phone battery low",
            "battery_protection" to "Box battery protection",
            "transport" to "Transport mission",
            "zonesGeometryChanged" to "The camera or its framing changed: take a new reference photo and save the zone",
            "ready" to "Ready",
            "sampling" to "Sampling",
            "cooldown" to "Delay between captures",
            "cameraFailures" to "Paused after camera errors",
        )[json.optString("reason")] ?: json.optString("reason")
        status.text = "$state · $regime\n$reason\n" +
                "${json.optInt("triggersToday")} trigger(s) today · " +
                "order ${if (json.optBoolean("armed")) "armed" else "disarmed"}"
        json.optJSONObject("lastTrigger")?.let { trigger ->
            val date = runCatching {
                // The timestamp is in epoch milliseconds and shown in the box time zone, UTC when
                // none is given; a missing timestamp or an unknown zone id yields "unknown date"
                // instead of an exception.
                Instant.ofEpochMilli(trigger.getLong("detected_ts")).atZone(
                    ZoneId.of(json.optString("timezone", "UTC"))
                ).format(DateTimeFormatter.ofPattern("d MMM HH:mm:ss", Locale.ENGLISH))
            }.getOrDefault("unknown date")
            // Elements may be positive zone numbers or objects with a zone field; for [3, {"zone":
            // 5}] the text is "3, 5". A missing array gives an empty list.
            val zones = trigger.optJSONArray("positiveGridZones")?.let { array ->
                (0 until array.length()).joinToString(", ") { index ->
                    array.optInt(index).takeIf { it > 0 }?.toString()
                        ?: array.getJSONObject(index).getInt("zone").toString()
                }
            }.orEmpty()
            status.append(
                "\nLast trigger: $date · ${trigger.optString("camera")} · " +
                        "zone(s) $zones · score ${trigger.optInt("score")}" +
                        "\n${trigger.optString("command")}"
            )
        }
        if (json.has("timezone")) status.append("\nBX5 time zone: ${json.optString("timezone")}")
    }

    /**
     * Throws when the schema has no motion category with properties, and perform then shows the
     * message. Both the tuning view and the editor list are rebuilt from scratch, so unsaved edits
     * are lost.
     */
    private fun renderSettings(json: JSONObject) {
        val schema = json.getJSONObject("schema")
        val motion = schema.getJSONObject("categories").optJSONObject("motion")
        val properties = motion?.optJSONObject("properties") ?: error(
            "This CORE5 version does not offer detection settings."
        )
        val values = json.getJSONObject("values")
        tuning.removeAllViews()
        // Values are passed as strings and a blank schema version becomes null. Tuning changes are
        // routed through perform, so the same busy and loaded checks apply to them as to the
        // buttons.
        tuning.addView(
            DetectionTuningView(
                context = this,
                values = values.keys().asSequence().associateWith(values::optString),
                schemaVersion = schema.optString("version").ifBlank { null },
            ) { changes, done -> perform { applySettings(changes, done) } }
        )
        // The editors map is cleared along with the views so no reader refers to a removed input.
        fields.removeAllViews()
        editors.clear()
        // The mission editor, taken from the system category, is always listed first.
        addEditor(
            "mission",
            schema.getJSONObject("categories").getJSONObject("system")
                .getJSONObject("properties").getJSONObject("mission"),
            values
        )
        // The zone mask is only edited here when no drawn zone is set.
        properties.keys().asSequence().forEach { key ->
            if (key == "motion_zones") Unit
            else if (key == "motion_zone_mask" && values.optString("motion_zones").isNotBlank()) Unit
            else addEditor(key, properties.getJSONObject(key), values)
        }
    }

    private fun addEditor(key: String, schema: JSONObject, values: JSONObject) {
        fields.addView(TextView(this).apply {
            text = "$key — ${schema.optString("description")}"
            setPadding(0, 18, 0, 4)
        })
        // A key missing from the values falls back to the schema default.
        val current = values.optString(key, schema.optString("default"))
        val choices = schema.optJSONArray("allowedValues")
        // The mask is a bit field of twelve zones in a 4 by 3 grid, zone n being bit n-1.
        if (key == "motion_zone_mask") {
            val boxes = mutableListOf<CheckBox>()
            fields.addView(GridLayout(this).apply {
                columnCount = 4; rowCount = 3
                for (zone in 0 until 12) boxes += CheckBox(this@MotionSettingsActivity).apply {
                    // For a stored mask of 5, zones 1 and 3 start checked.
                    text = "${zone + 1}"; isChecked = current.toInt() and (1 shl zone) != 0
                    contentDescription = "Zone ${zone + 1}"; addView(this)
                }
            })
            // Reading back sums the bits of the checked boxes: zones 1 and 3 give 1 + 4 = 5, and
            // no checked box gives 0.
            editors[key] = { boxes.withIndex().sumOf { (index, box) ->
                if (box.isChecked) 1 shl index else 0
            }.toString() }
        } else if (choices != null) {
            val options = (0 until choices.length()).map(choices::getString)
            val spinner = Spinner(this).apply {
                adapter = ArrayAdapter(
                    this@MotionSettingsActivity,
                    android.R.layout.simple_spinner_dropdown_item,
                    options,
                )
                // A current value not among the choices gives index -1, coerced to 0, so the first
                // choice is selected.
                setSelection(options.indexOf(current).coerceAtLeast(0))
            }
            fields.addView(spinner)
            editors[key] = { spinner.selectedItem.toString() }
        } else {
            // Only an "integer" type gets a numeric keyboard and a range check; any other type is
            // free text.
            val numeric = schema.optString("type") == "integer"
            val input = EditText(this).apply {
                setText(current)
                inputType = if (numeric) InputType.TYPE_CLASS_NUMBER or
                        InputType.TYPE_NUMBER_FLAG_SIGNED else InputType.TYPE_CLASS_TEXT
                if (numeric) hint = "${schema.optInt("min")} … ${schema.optInt("max")}"
            }
            fields.addView(input)
            // Runs only when saving. With min 0 and max 100, " 42 " is trimmed and sent as "42"
            // while "150" fails the range check; when min and max are absent, optInt reads both as
            // 0, so only 0 passes.
            editors[key] = {
                val value = input.text.toString().trim()
                require(value.isNotEmpty()) { "Verify that “$key” is not empty." }
                if (numeric) {
                    val number = value.toIntOrNull() ?: error("Invalid number for “$key”.")
                    require(number in schema.optInt("min")..schema.optInt("max")) {
                        "The value of “$key” is outside the allowed range."
                    }
                    number.toString()
                } else value
            }
        }
    }

    /**
     * Every reader runs before the dialog opens, so one invalid field puts its message in the
     * status line and nothing is sent.
     */
    private fun saveSettings() {
        try {
            val updates = JSONObject().apply {
                for ((key, read) in editors) put(key, read())
            }
            // The confirmation shows the exact JSON, indented by two spaces. On Apply, saving and
            // the config reload share one perform block; if saving throws, the reload is skipped
            // and the error replaces the status.
            AlertDialog.Builder(this).setTitle("Apply the parameters?")
                .setMessage(updates.toString(2)).setNegativeButton("Cancel", null)
                .setPositiveButton("Apply") { _, _ ->
                    perform { saveParameters(updates);renderSettings(withContext(Dispatchers.IO) { fetchConfig() }) }
                }
                .show()
        } catch (e: Exception) {
            status.text = e.message
        }
    }

    /**
     * Throws when the response lacks crontab or lines; otherwise the text box is overwritten,
     * discarding unsaved edits.
     */
    private fun renderSchedule(json: JSONObject) {
        expectedCrontab = json.getString("crontab")
        scheduleInfo.text = "Box time zone: ${json.optString("timezone")} · " +
                "scheduler ${if (json.optBoolean("schedulerEnabled")) "active" else "disabled (task_scheduler)"}"
        val lines = json.getJSONArray("lines")
        schedule.setText((0 until lines.length()).joinToString("\n") { index ->
            lines.getString(index)
        })
        // The hint shows only while the box is empty; its two cron lines arm at 08:00 and disarm
        // at 18:00, Monday to Friday.
        schedule.hint = "Time zone: ${json.optString("timezone")}" +
                "\n0 8 * * 1-5 motion on\n0 18 * * 1-5 motion off"
    }

    /**
     * Appends the new window's lines to the text box only; nothing is sent until the windows are
     * saved.
     */
    private fun addWindow() {
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 8, 24, 8)
        }
        val from = EditText(this).apply { hint = "Start HH:mm"; setText("08:00") }
        val to = EditText(this).apply { hint = "End HH:mm"; setText("18:00") }
        layout.addView(from)
        layout.addView(to)
        val names = listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")
        // Monday to Friday start checked.
        val days = names.mapIndexed { index, name ->
            CheckBox(this).apply { text = name; isChecked = index < 5; layout.addView(this) }
        }
        val dialog = AlertDialog.Builder(this).setTitle("New window")
            .setView(layout)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Add", null)
            .create()
        // The click listener is set after showing so that invalid input keeps the dialog open.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                try {
                    // Monday-first indices to cron day numbers (Sunday = 0).
                    val selected = days.indices.filter { days[it].isChecked }
                        .map { (it + 1) % 7 }.toSet()
                    // With Monday and Sunday checked the day set is {1, 0}. Any exception from
                    // parsing or building the window leaves the dialog open and marks the end
                    // field.
                    val window = MotionWindow(
                        selected, MotionWindow.parseTime(from.text.toString()),
                        MotionWindow.parseTime(to.text.toString()),
                    )
                    // Blank lines are dropped, then the window's lines are appended after the
                    // existing ones.
                    val current = schedule.text.toString().lines().filter(String::isNotBlank)
                    schedule.setText((current + window.cronLines()).joinToString("\n"))
                    dialog.dismiss()
                } catch (e: Exception) {
                    to.error = "Check the times (HH:mm), the duration and the days."
                }
            }
        }
        dialog.show()
    }

    /**
     * Returns silently while busy or, unless requireLoaded is false, before loading has completed.
     */
    private fun perform(requireLoaded: Boolean = true, block: suspend () -> Unit) {
        if (busy || requireLoaded && !loaded) return
        busy = true
        controls.forEach { it.isEnabled = false }
        lifecycleScope.launch {
            try {
                // A block never runs against an API object that is no longer the session's; a
                // failed check lands in the status text like any other error.
                check(BoxSession.api === api) { "The connection to the box has changed. Reopen this screen." }
                block()
            } catch (cancelled: CancellationException) {
                // Cancellation, such as when the activity's lifecycle ends, is rethrown so the
                // coroutine stops instead of writing to the status.
                throw cancelled
            } catch (error: Exception) {
                // A 404 from the box gets a firmware message; other errors show their own message.
                status.text = if (error is BoxApi.ApiException && error.code == 404)
                    "This box needs CORE5 firmware with the full detection pipeline." else error.message
            } finally {
                busy = false
                // Buttons come back only once loading has succeeded, so after a failed initial
                // load they stay disabled.
                controls.forEach { it.isEnabled = loaded }
            }
        }
    }

    /**
     * Appends the view to content and returns it, so callers can keep a reference.
     */
    private fun text(value: String, size: Float = 15f) = TextView(this).apply {
        text = value; textSize = size; setPadding(0, 12, 0, 8); content.addView(this)
    }

    /**
     * Every button is registered in controls, so perform disables it even when its action makes no
     * network call.
     */
    private fun button(value: String, action: () -> Unit) {
        val button = Button(this).apply { text = value; setOnClickListener { action() } }
        content.addView(button)
        controls += button
    }
}
