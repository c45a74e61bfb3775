/*
 * Builds a vertical panel of motion-detection controls from a map of the box's current settings,
 * read as strings. The controls cover day sensitivity and the pause after a detection, night
 * watching, and AI class filtering with its analysis detail. Each section first checks that its
 * key is in the map, and shows an "update the box" hint instead when it is missing. Every edit
 * passes through update, which either forwards it at once to onChange or merges it into a pending
 * map that the Save button sends to apply. Controls take their initial state from the constructor
 * map once and never re-read it.
 */
package com.elsavik.link.motion

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.elsavik.link.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial

/**
 * The detection tuning controls.
 *
 * Each edit goes to [onChange] when one is given; otherwise the edits are collected and a Save
 * button hands them to [apply], whose message is shown under it.
 */
class DetectionTuningView(
    context: Context,
    private val values: Map<String, String>,
    withReactivity: Boolean = true,
    private val onChange: ((Map<String, String>) -> Unit)? = null,
    private val part: Part = Part.ALL,
    private val schemaVersion: String? = null,
    /** Called after the analysis detail changes. */
    private val reRender: (() -> Unit)? = null,
    private val apply: (Map<String, String>, (String) -> Unit) -> Unit = { _, _ -> },
) : LinearLayout(context) {
    /** One part of the controls, for a screen that lays the detection out differently from the default list. */
    enum class Part { ALL, DAY, NIGHT, SMART }

    // Pending edits in insertion order; a repeated key keeps its first position but takes the
    // latest value.
    private val changes = LinkedHashMap<String, String>()
    private val feedback = TextView(context)
    private val save = MaterialButton(context).apply {
        text = "Save"
        isEnabled = false
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(16) }
    }
    // Read once from the constructor map; only the wording in confirmation depends on it.
    private var instant = values["motion_mode"] == "instant"
    private var reactivityChanged: () -> Unit = {}

    init {
        orientation = VERTICAL
        // A single part builds just that section with no section heading, since smartDetect adds
        // its own heading only for ALL.
        when (part) {
            Part.DAY -> day()
            Part.NIGHT -> night()
            Part.SMART -> smartDetect()
            Part.ALL -> {
                label("By day", 19f)
                val rearm = day()
                label("At night", 19f)
                night()
                smartDetect()
                if (withReactivity) reactivityChanged = rearm
            }
        }
        // Save and its message line exist only in batch mode; with onChange every edit is pushed
        // immediately and nothing is queued.
        if (onChange == null) {
            addView(save)
            addView(feedback)
            // Save is disabled while a send is in flight and re-enabled from the reply callback.
            save.setOnClickListener {
                save.isEnabled = false
                // A snapshot, so edits made while apply is running are not mixed into what was
                // sent.
                val sent = changes.toMap()
                apply(sent) { message ->
                    feedback.text = message
                    // Only keys whose pending value still equals what was sent are cleared, so an
                    // edit made during the send stays queued and keeps Save enabled.
                    sent.forEach { (key, value) -> if (changes[key] == value) changes.remove(key) }
                    save.isEnabled = changes.isNotEmpty()
                }
            }
        }
    }

    // Truncates rather than rounds: 16 dp at density 2.75 gives 44.0, so 44 px, and 7 dp gives
    // 19.25, so 19 px.
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /** The day's sensitivity and the pause after a detection. */
    private fun day(): () -> Unit {
        label("What is worth a photo", 17f)
        // A missing key means the box does not report this setting, so the section shows only a
        // hint and returns a no-op.
        if ("motion_sensitivity" !in values) {
            label("Sensitivity: update the box, then refresh the settings.", 13f)
            return {}
        }
        var current = values["motion_sensitivity"] ?: "standard"
        val reach = ReachView(context)
        // The index into SENSITIVITIES whose key matches; it is -1 when the reported value matches
        // no entry.
        reach.level = MotionTuning.SENSITIVITIES.indexOfFirst { it.second == current }
        reach.contentDescription = "How far this sensitivity reaches"
        addView(reach, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val hint = label(MotionTuning.sensitivityHint(current), 13f)
        val row = LinearLayout(context).apply { orientation = HORIZONTAL }
        val buttons = mutableListOf<MaterialButton>()
        // Fills buttons while building them; every click handler reads that same list later, when
        // all buttons are already in it.
        MotionTuning.SENSITIVITIES.mapIndexedTo(buttons) { index, (display, key) ->
            MaterialButton(ContextThemeWrapper(context, R.style.DvbSecondaryTheme)).apply {
                text = display
                isAllCaps = false
                textSize = 14f
                minWidth = 0
                minHeight = dp(48)
                insetTop = 0
                insetBottom = 0
                setOnClickListener {
                    current = key
                    reach.level = index
                    hint.text = MotionTuning.sensitivityHint(key)
                    // Repaints every button, so exactly the clicked one shows the accent.
                    buttons.forEachIndexed { i, button -> button.paint(i == index) }
                    update(mapOf("motion_sensitivity" to key))
                }
                row.addView(this, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(6) })
            }
        }
        // Initial highlight by key; a reported value that matches no entry leaves every button
        // unhighlighted.
        buttons.forEachIndexed { i, button -> button.paint(MotionTuning.SENSITIVITIES[i].second == current) }
        addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        label("Pause after detection", 17f)
        pauseChips()
        return {}
    }

    // An extension taking a Boolean, distinct from the TextView paint property read in pauseChips;
    // it sets both the tint and the text colour so selected and unselected stay readable.
    private fun MaterialButton.paint(current: Boolean) {
        backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(context, if (current) R.color.accent else R.color.dark_card),
        )
        setTextColor(ContextCompat.getColor(context, if (current) R.color.on_accent else R.color.text_primary))
    }

    /** The AI detection switch, the classes to send and what happens to the rest. */
    private fun smartDetect() {
        if (part == Part.ALL) label("AI detection", 19f)
        if ("smart_detection" !in values) {
            label("AI detection: update the box, then refresh.", 13f)
            return
        }
        val parent = LinearLayout(context).apply { orientation = VERTICAL }
        // Parses a comma list, trimming blanks and dropping SMART_NONE: "person, car,none" gives
        // {person, car}, and a missing key gives an empty set.
        val chosen = (values["smart_classes"] ?: SMART_NONE).split(',')
            .map { it.trim() }.filter { it.isNotEmpty() && it != SMART_NONE }.toMutableSet()
        val filter = SwitchMaterial(context).apply {
            text = "AI detection"
            textSize = 15f
            // Set before the listener is attached, so restoring the state sends no update.
            isChecked = values["smart_detection"] == "enabled"
            minimumHeight = dp(52)
            // Hides the whole AI section when switched off, and stores "enabled" or "disabled".
            setOnCheckedChangeListener { _, on ->
                parent.visibility = if (on) VISIBLE else GONE
                update(mapOf("smart_detection" to if (on) "enabled" else "disabled"))
            }
        }
        addView(filter)
        label(
            "The box recognises people, vehicles and animals on every photo, day and night, and writes what it saw into it.",
            13f,
        )

        val whichPane = LinearLayout(context).apply { orientation = VERTICAL }
        val state = TextView(context).apply {
            textSize = 13f
            setPadding(0, dp(2), 0, dp(6))
            setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
        }
        parent.addView(head("Only send photos showing"))
        parent.addView(state)
        for ((display, group) in SMART_CLASSES) {
            val line = CheckBox(context).apply {
                text = display
                textSize = 15f
                minimumHeight = dp(48)
                // A group shows ticked if any of its classes is chosen, so Animals is ticked when
                // only "dog" was stored.
                isChecked = group.any { it in chosen }
                setOnCheckedChangeListener { _, on ->
                    if (on) chosen.addAll(group) else chosen.removeAll(group.toSet())
                    smartDetectClasses(state, chosen, whichPane)
                }
            }
            parent.addView(line)
        }

        // What happens to the photos that show none of the ticked classes.
        whichPane.addView(head("A photo with none of them"))
        val kept = RadioGroup(context)
        for ((display, value) in listOf("Keep on the box" to "keep", "Delete" to "delete")) {
            kept.addView(RadioButton(kept.context).apply {
                // RadioGroup tracks its checked button by view id, so each button needs a unique
                // one; the stored value travels in tag.
                id = generateViewId()
                text = display
                textSize = 15f
                minimumHeight = dp(48)
                tag = value
                // A missing key selects "keep".
                isChecked = (values["smart_unmatched"] ?: "keep") == value
            })
        }
        // Attached after the initial checks, so building the group emits nothing; the tag maps the
        // checked id back to "keep" or "delete".
        kept.setOnCheckedChangeListener { group, id ->
            (group.findViewById<RadioButton>(id)?.tag as? String)?.let { update(mapOf("smart_unmatched" to it)) }
        }
        whichPane.addView(kept)
        parent.addView(whichPane, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        if ("smart_night_filter" in values) {
            val sendAll = SwitchMaterial(context).apply {
                text = "Send every night photo"
                textSize = 15f
                minimumHeight = dp(52)
                // Inverted: the switch on means the night filter is stored as "disabled".
                isChecked = values["smart_night_filter"] == "disabled"
                setOnCheckedChangeListener { _, on ->
                    update(mapOf("smart_night_filter" to if (on) "disabled" else "enabled"))
                }
            }
            parent.addView(sendAll)
            parent.addView(TextView(context).apply {
                text = "At night the AI sees little: on, a night photo is sent even when it recognises nothing or nothing moved, still annotated and blurred."
                textSize = 13f
                setPadding(0, 0, 0, dp(6))
                setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
            })
        }

        // Sets the initial text and pane visibility without sending an update, unlike
        // smartDetectClasses.
        smartDetectShow(state, chosen, whichPane)
        if ("smart_resolution" in values) analysisDetail(parent)
        // The pane is added last, so it sits below the switch and its description.
        parent.visibility = if (filter.isChecked) VISIBLE else View.GONE
        addView(parent, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /** Nothing ticked sends every photo, so the choice for unmatched photos only shows once something is ticked. */
    private fun smartDetectShow(state: TextView, chosen: Set<String>, whichPane: LinearLayout) {
        // The unmatched-photo choice is hidden when nothing is ticked, because then every photo is
        // sent.
        state.text = if (chosen.isEmpty()) "Nothing ticked: every photo is sent, with what the AI saw on it."
        else "Only the photos showing a ticked category are sent, day and night."
        whichPane.visibility = if (chosen.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun smartDetectClasses(state: TextView, chosen: Set<String>, whichPane: LinearLayout) {
        smartDetectShow(state, chosen, whichPane)
        // In the order of SMART_CLASSES, "none" when nothing is ticked.
        update(mapOf("smart_classes" to SMART_CLASSES.flatMap { it.second }
            .filter { it in chosen }.joinToString(",").ifEmpty { SMART_NONE }))
    }

    /** The analysis resolution, with what each choice costs. */
    private fun analysisDetail(parent: LinearLayout) {
        // Builds a 2-by-2 grid of DETAILS buttons; selection, dimming and cost text all come from
        // this one value read at build time.
        val current = values["smart_resolution"] ?: "auto"
        parent.addView(head("Analysis detail"))
        parent.addView(SmartReachView(context).apply {
            setDetail(current)
            contentDescription = "What each detail still recognises, at 10, 30 and 60 m"
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) })
        val grid = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        for (pair in DETAILS.chunked(2)) {
            val line = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            for ((display, value) in pair) {
                // Fixed per button when the view is built; clicking does not repaint, so the
                // rebuild that reRender requests is what shows a new choice.
                val selected = value == current
                // With "auto" chosen, the fixed sizes show dimmed.
                val inert = value != "auto" && current == "auto"
                line.addView(MaterialButton(ContextThemeWrapper(context, R.style.DvbSecondaryTheme)).apply {
                    text = display
                    isAllCaps = false
                    textSize = 14f
                    minWidth = 0
                    minHeight = dp(48)
                    insetTop = 0
                    insetBottom = 0
                    alpha = if (inert) 0.45f else 1f
                    paint(selected)
                    setOnClickListener {
                        // Clicking the current choice sends nothing.
                        if (selected) return@setOnClickListener
                        // Depth goes with auto only: picking "960" sends smart_resolution=960 and
                        // smart_depth=disabled, while "auto" sends smart_depth=enabled.
                        update(
                            mapOf(
                                "smart_resolution" to value,
                                "smart_depth" to if (value == "auto") "enabled" else "disabled",
                            ),
                        )
                        reRender?.invoke()
                    }
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginEnd = dp(6)
                    topMargin = dp(6)
                })
            }
            grid.addView(line, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        parent.addView(grid, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        parent.addView(
            TextView(context).apply {
                text = if (current == "auto") "The box sizes each analysis from what it learned of the scene."
                else "The same detail everywhere, near and far."
                textSize = 13f
                setPadding(0, dp(6), 0, dp(4))
                setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
            },
        )
        // What the choice costs.
        val cost = when (current) {
            "auto" -> "the depth sizes each analysis"
            "960" -> "2\u00d7 the computation"
            "1280" -> "4\u00d7 the computation"
            else -> ""
        }
        if (cost.isNotEmpty()) parent.addView(
            TextView(context).apply {
                text = cost
                textSize = 12.5f
                setTextColor(ContextCompat.getColor(context, if (current == "auto") R.color.accent else R.color.cron_amber))
            },
        )
    }

    // A subsection heading in medium weight with more space above it than below.
    private fun head(text: String) = TextView(context).apply {
        this.text = text
        textSize = 15f
        setPadding(0, dp(14), 0, dp(6))
        setTextColor(ContextCompat.getColor(context, R.color.text_primary))
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }

    /** A slider over fixed stops; [weight] is the scale used to find the nearest stop for a value between them. */
    private fun steps(
        key: String,
        /** Used when the box has no readable value. */
        fallback: Int,
        options: List<Pair<String, Int>>,
        weight: (Int) -> Double = { it.toDouble() },
        onChoice: (Int) -> Unit = { update(mapOf(key to it.toString())) },
    ): Stops {
        // A missing or non-integer value falls back, for example "abc" gives fallback.
        val current = values[key]?.toIntOrNull() ?: fallback
        // -1 when the value sits between stops or outside them.
        val exactIndex = options.indexOfFirst { it.second == current }
        // A value between stops is shown as it is, with the slider on the nearest stop.
        val shown = label(options.getOrNull(exactIndex)?.first ?: "Current: $current")
        val slider = SeekBar(context).apply {
            // Progress is a stop index from 0 to lastIndex, which is also the index used in the
            // listener.
            max = options.lastIndex
            progress = if (exactIndex >= 0) exactIndex else MotionTuning.nearestStop(options, current, weight)
            // Editable only when the box reports the key.
            isEnabled = key in values
            contentDescription = key
            // The listener reacts only to user moves, so setting progress above sends no update.
            setOnSeekBarChangeListener(listener { value ->
                shown.text = options[value].first
                onChoice(options[value].second)
            })
        }
        addView(slider)
        return Stops(key, slider, shown)
    }

    private fun pauseChips() {
        if ("motion_cooldown_ms" !in values) {
            label("Pause after detection: update the box, then refresh the settings.", 13f)
            return
        }
        // A non-integer value falls back to 10000 ms.
        var current = values["motion_cooldown_ms"]?.toIntOrNull() ?: 10000
        val buttons = mutableListOf<MaterialButton>()
        var row = LinearLayout(context).apply { orientation = HORIZONTAL }
        val rows = LinearLayout(context).apply { orientation = VERTICAL }
        // Width available to one row of chips: the screen width minus 32 dp.
        val available = resources.displayMetrics.widthPixels - dp(32)
        var used = 0
        // The chips wrap onto a new row when the current one is full.
        for ((display, ms) in MotionTuning.PAUSES_MS) {
            val button = MaterialButton(ContextThemeWrapper(context, R.style.DvbSecondaryTheme)).apply {
                text = display
                isAllCaps = false
                textSize = 14f
                minWidth = 0
                minHeight = dp(48)
                insetTop = 0
                insetBottom = 0
                setPadding(dp(14), 0, dp(14), 0)
                setOnClickListener {
                    current = ms
                    buttons.forEachIndexed { i, chip -> chip.paint(MotionTuning.PAUSES_MS[i].second == ms) }
                    update(mapOf("motion_cooldown_ms" to ms.toString()))
                }
            }
            // Uses the TextView's Paint to measure the label, then adds 28 dp of side padding and
            // a 6 dp end margin: 60 px of text at density 2 needs 60 + 56 + 12 = 128 px.
            val needed = (button.paint.measureText(display) + dp(28) + dp(6)).toInt()
            // Wraps only when the row already has a chip, so a chip wider than the screen still
            // gets a row of its own rather than an empty row.
            if (used + needed > available && row.childCount > 0) {
                rows.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                row = LinearLayout(context).apply { orientation = HORIZONTAL }
                used = 0
            }
            row.addView(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                marginEnd = dp(6)
                topMargin = dp(6)
            })
            used += needed
            buttons.add(button)
        }
        // The last row is never added inside the loop, so it is added here.
        rows.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // A stored pause that matches none of PAUSES_MS leaves every chip unhighlighted.
        buttons.forEachIndexed { i, chip -> chip.paint(MotionTuning.PAUSES_MS[i].second == current) }
        addView(rows, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    // The parameter shadows the settings map property; inside this method, values means the edit.
    private fun update(values: Map<String, String>) {
        // Copied into a local so the nullable function property can be smart-cast and called.
        val onChange = onChange
        if (onChange != null) {
            onChange(values)
            return
        }
        // Merges into the pending edits; a later edit to the same key replaces the earlier value.
        changes.putAll(values)
        save.isEnabled = true
    }

    // Adds the text to this view and returns it so callers can change it later; sizes of 17 and
    // above get the primary colour.
    private fun label(value: String, size: Float = 15f): TextView {
        val view = TextView(context).apply {
            text = value
            textSize = size
            setTextColor(
                ContextCompat.getColor(context, if (size >= 17f) R.color.text_primary else R.color.text_secondary),
            )
            setPadding(0, dp(8), 0, dp(6))
        }
        addView(view)
        return view
    }

    // Integer division truncates: 2500 ms reads "about 2 s", and zero or less means only the
    // trigger photo.
    private fun photoText(totalMs: Int): String =
        if (totalMs <= 0) "The trigger photo alone."
        else "Photo available about ${totalMs / 1000} s after the trigger; the detection waits for it."

    // n of 1 or less reads as the first change; otherwise the unit word follows instant.
    private fun confirmation(n: Int): String =
        if (n <= 1) "On the first change"
        else if (instant) "$n consecutive frames"
        else "$n consecutive observations"

    private fun choices(
        labels: List<String>,
        numbers: List<Int>,
        selected: Int?,
        unit: String = " s",
        change: (Int) -> Unit,
    ) {
        // Numbers map to labels by index, so both lists must be the same length; each button
        // carries its number in tag.
        val group = RadioGroup(context)
        labels.forEachIndexed { i, display ->
            group.addView(RadioButton(context).apply {
                id = generateViewId()
                text = display
                textSize = 15f
                minimumHeight = dp(48)
                tag = numbers[i]
                isChecked = selected != null && numbers[i] == selected
            })
        }
        addView(group, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Shows the raw value when it matches no option, for example "Current value: 7 s", or
        // "unknown" when selected is null.
        if (selected !in numbers) label("Current value: ${selected?.toString() ?: "unknown"}$unit", 13f)
        // Attached after the initial checks, so building the group emits nothing.
        group.setOnCheckedChangeListener { radios, id ->
            (radios.findViewById<RadioButton>(id)?.tag as? Int)?.let { change(it) }
        }
    }

    private fun listener(change: (Int) -> Unit) = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(bar: SeekBar, value: Int, fromUser: Boolean) {
            // Ignores changes made in code, such as setting progress during setup.
            if (fromUser) change(value)
        }

        override fun onStartTrackingTouch(bar: SeekBar) {}
        override fun onStopTrackingTouch(bar: SeekBar) {}
    }

    /** The night switch, the exposure bounds and the adaptive sensitivity. */
    private fun night() {
        if ("motion_night" !in values) {
            label("Night: update the box, then refresh the settings.", 13f)
            return
        }
        // MotionTuning.nightOn turns the stored string into the switch state, which also decides
        // whether the body starts hidden.
        val nightOn = MotionTuning.nightOn(values["motion_night"])
        val body = LinearLayout(context).apply {
            orientation = VERTICAL
            visibility = if (nightOn) VISIBLE else View.GONE
        }
        addView(
            SwitchMaterial(context).apply {
                text = "Watch at night"
                textSize = 16f
                minimumHeight = dp(52)
                isChecked = nightOn
                setTextColor(ContextCompat.getColor(context, R.color.text_primary))
                // Hides the night body when switched off, and stores "on" or "off".
                setOnCheckedChangeListener { _, on ->
                    body.visibility = if (on) VISIBLE else View.GONE
                    update(mapOf("motion_night" to if (on) "on" else "off"))
                }
            },
        )
        label(
            "Off, the box stays on the day rules and stops on its own when the light goes.",
            13f,
        )
        // The exposure bounds need their own key; without it the body shows a hint in their place.
        if ("motion_night_frame_max_ms" !in values) body.addView(
            TextView(context).apply {
                text = "The night's exposure bounds: update the box, then refresh the settings."
                textSize = 13f
                setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
            },
        )
        else {
            // The night's own cadence when set, otherwise the day's.
            val nightFps = (values["motion_instant_fps_night"] ?: values["motion_instant_fps"])?.toIntOrNull()
            // The cadence falls back from the night key to the day key, then to 10 when neither
            // parses; NightBoundsView's edits pass straight to update.
            body.addView(
                NightBoundsView(context, values, nightFps ?: 10) { update(it) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) },
            )
        }
        if ("motion_adaptive" in values) {
            body.addView(head("Adaptive sensitivity"))
            val adaptive = RadioGroup(context)
            for ((display, value) in listOf(
                "Off" to "off",
                "Judge only" to "log",
                "On" to "on",
            )) {
                adaptive.addView(
                    RadioButton(adaptive.context).apply {
                        id = generateViewId()
                        text = display
                        textSize = 15f
                        minimumHeight = dp(48)
                        tag = value
                        // A missing key selects "off".
                        isChecked = (values["motion_adaptive"] ?: "off") == value
                    },
                )
            }
            // Attached after the initial checks; the tag maps the checked button to "off", "log"
            // or "on".
            adaptive.setOnCheckedChangeListener { group, id ->
                (group.findViewById<RadioButton>(id)?.tag as? String)?.let { update(mapOf("motion_adaptive" to it)) }
            }
            body.addView(adaptive)
            body.addView(
                TextView(context).apply {
                    text = "After a night detection the box watches a few more seconds: headlights that move are a passage; a light that comes and goes, a background out of date or a sky that lights up are not. Judge only writes its verdict into the photo; On keeps the changes of light on the box."
                    textSize = 13f
                    setPadding(0, 0, 0, dp(6))
                    setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
                },
            )
        }
        // The body is added after the switch and its description, so it appears below them.
        addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /** A slider with the label it updates; [live] greys both out. */
    private inner class Stops(val key: String, val slider: SeekBar, val shown: TextView) {
        /**
         * The slider stays disabled while the box does not report the key, even when on is true;
         * dimming to 0.45 matches the inert detail buttons.
         */
        fun live(on: Boolean) {
            slider.isEnabled = on && key in values
            listOf<View>(slider, shown).forEach { it.alpha = if (on) 1f else 0.45f }
        }
    }

    companion object {
        const val SMART_DEFAULT = "none"
        /**
         * Stored when no class is ticked, and dropped again when parsing the stored list.
         */
        const val SMART_NONE = "none"

        /**
         * Display name to stored class names; this order is also the order classes are written in
         * smart_classes.
         */
        val SMART_CLASSES = listOf(
            "People" to listOf("person"),
            "Cars" to listOf("car"),
            "Trucks" to listOf("truck"),
            "Buses" to listOf("bus"),
            "Motorcycles" to listOf("motorcycle"),
            "Bicycles" to listOf("bicycle"),
            "Animals" to listOf("bird", "cat", "dog", "horse", "sheep", "cow"),
        )

        /**
         * Display label to stored smart_resolution value, shown two per row.
         */
        val DETAILS = listOf(
            "3D Learn" to "auto",
            "640 px" to "640",
            "960 px \u00b7 2\u00d7" to "960",
            "1280 px \u00b7 4\u00d7" to "1280",
        )

        /**
         * Display label to milliseconds.
         */
        val NIGHT_EXPOSURES = listOf(
            "Off" to 0,
            "0.5 s" to 500,
            "1 s" to 1000,
            "2 s" to 2000,
        )
    }
}
