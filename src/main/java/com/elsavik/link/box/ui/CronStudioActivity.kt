package com.elsavik.link.box.ui

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.elsavik.link.R
import com.elsavik.link.config.CronLibrary
import com.elsavik.link.config.CronStudio
import com.elsavik.link.config.Crontab
import com.elsavik.link.fleet.Ago
import com.elsavik.link.stats.StatsInsights
import com.elsavik.link.ui.SecureActivity
import com.elsavik.link.util.AppLog
import com.elsavik.link.util.ScreenTrace
import com.google.android.material.button.MaterialButton
import java.util.Calendar
import java.util.TimeZone

/**
 * The Planner: a crontab seen as what it does — the photos of the month and of each hour of the
 * week, the lines that fire in the same minute, the detection windows — edited line by line (the
 * rhythm of a capture line) or as raw text, and kept in the library of saved timetables.
 */
class CronStudioActivity : SecureActivity(), ScreenTrace.Described {

    /** The crontab being planned, one line each. */
    val lines: MutableList<String> = mutableListOf()

    /** Raw text that was refused, kept for another try while [lines] stay [rawDraftFor]. */
    var rawDraft: String? = null
    var rawDraftFor: List<String> = emptyList()

    private val boxId: Int get() = intent.getIntExtra(EXTRA_DEVICE, 0)

    override val screenDescription: String get() = if (boxId > 0) "T-$boxId" else "library"

    private val zone: TimeZone get() = TimeZone.getDefault()

    private lateinit var content: LinearLayout

    /** The week cell picked in the heat map, as (day from Monday, hour). */
    private var picked: Pair<Int, Int>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lines += savedInstanceState?.getStringArrayList(EXTRA_LINES) ?: intent.getStringArrayListExtra(EXTRA_LINES).orEmpty()
        content = BoxFilesActivity.screen(this, (if (boxId > 0) "T-$boxId · " else "") + getString(R.string.more_cron))
        render()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArrayList(EXTRA_LINES, ArrayList(lines))
    }

    /** Rebuilds every section from [lines]. */
    fun render() {
        content.removeAllViews()
        val managed = CronStudio.managed(lines)
        val now = System.currentTimeMillis()
        renderMonth(managed, now)
        renderWeek(managed, now)
        renderClashes(managed, now)
        renderArmings(managed)
        renderLines(managed)
        renderRaw()
        renderLibrary()
    }

    private fun renderMonth(managed: List<CronStudio.Line>, now: Long) {
        val start = CronStudio.monthStart(now, zone)
        val month = CronStudio.month(managed, start, zone)
        header("This month")
        content.addView(text(
            "${month.asked} photos, ${"%.1f".format(month.perDay)} a day" +
                (if (month.duplicates > 0) ", ${month.duplicates} taken twice" else "") +
                (if (month.emptyDays > 0) ", ${month.emptyDays} day(s) without any" else ""),
            R.style.SectionSub))
        content.addView(MonthGridView(this).apply {
            // DAY_OF_WEEK runs 1 = Sunday … 7 = Saturday; the grid starts its weeks on Monday.
            firstWeekday = (Calendar.getInstance(zone).apply { timeInMillis = start }.get(Calendar.DAY_OF_WEEK) + 5) % 7
            counts = month.perDayCounts
        })
    }

    private fun renderWeek(managed: List<CronStudio.Line>, now: Long) {
        val weekStart = CronStudio.weekStart(now, zone)
        header("Photos per hour, this week")
        val detail = text("", R.style.SectionSub)
        fun describe(cell: Pair<Int, Int>?) {
            detail.text = cell?.let { (dow, hour) ->
                val inCell = CronStudio.inCell(managed, CronStudio.daysAfter(weekStart, dow, zone), hour, zone)
                "${DAYS_FROM_MONDAY[dow]} ${"%02d".format(hour)}h: " +
                    (inCell.joinToString(", ") { (line, photos) -> "${line.label} ×$photos" }.ifBlank { "nothing" })
            } ?: "Tap an hour to see which lines take photos in it."
        }
        content.addView(CronHeatView(this).apply {
            week = CronStudio.week(managed, weekStart, zone)
            selected = picked
            onPick = { dow, hour -> picked = dow to hour; describe(picked) }
        })
        describe(picked)
        content.addView(detail)
    }

    private fun renderClashes(managed: List<CronStudio.Line>, now: Long) {
        val clashes = CronStudio.clashes(managed, StatsInsights.midnight(now, zone), zone)
        if (clashes.isEmpty()) return
        header("Same minute")
        content.addView(text("Today at ${clashes.joinToString(", ", transform = ::clashTime)}", R.style.SectionSub))
        for (clash in clashes) {
            val first = managed.first { it.index == clash.first }
            val second = managed.first { it.index == clash.second }
            content.addView(text("${first.label} and ${second.label} at ${clash.at}: " + when (clash.kind) {
                CronStudio.Meeting.DUPLICATE -> "the same photo twice"
                CronStudio.Meeting.OVERLAP -> "the same photo, sent differently"
                CronStudio.Meeting.TELESCOPE -> "two different captures at once"
            }, R.style.SectionHint))
        }
    }

    private fun renderArmings(managed: List<CronStudio.Line>) {
        val armings = CronStudio.armings(managed)
        if (armings.isEmpty()) return
        header("Detection windows")
        for (arming in armings) {
            val at = { minute: Int? -> minute?.let { "%02d:%02d".format(it / 60, it % 60) } ?: "?" }
            content.addView(text(listOfNotNull(
                "${arming.label}: ${at(arming.onAt)} → ${at(arming.offAt)}, ${daysText(arming.days)}",
                if (!arming.enabled) "off" else null,
                if (arming.orphan) "one switch line missing" else null,
                if (arming.daysDiffer) "on and off run on different days" else null,
                if (arming.mixedState) "one half disabled" else null,
            ).joinToString(" · "), R.style.SectionSub))
            content.addView(HourMarksView(this).apply {
                hours = arming.armedHours()
                tint = if (arming.enabled) R.color.accent else R.color.state_neutral
            })
        }
    }

    /** Each line; a capture line whose minutes keep an even rhythm gets its steps. */
    private fun renderLines(managed: List<CronStudio.Line>) {
        header("Lines")
        if (managed.isEmpty()) content.addView(text("No line yet: write them below, or open a saved timetable.", R.style.SectionHint))
        for (line in managed) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(ContextCompat.getColor(context, R.color.dark_card))
                setPadding(dp(10), dp(8), dp(10), dp(8))
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) }
            }
            row.addView(TextView(this, null, 0, R.style.CardTitle).apply {
                text = "${line.label} · ${line.job.expression?.describe() ?: line.job.schedule}"
                setTextColor(ContextCompat.getColor(context, PALETTE[line.colorIndex % PALETTE.size]))
            })
            row.addView(text(line.job.line, R.style.CardValue).apply { typeface = Typeface.MONOSPACE })
            val fields = line.job.schedule.split(" ")
            val rhythm = if (line.job.isCapture()) CronStudio.rhythm(fields[0]) else null
            if (rhythm != null) {
                val at = CronStudio.minutes(rhythm)
                row.addView(text("${rhythm.perHour} per hour at ${at.joinToString(", ", transform = ::colonPadded)}", R.style.CardLabel))
                val index = CronStudio.PER_HOUR.indexOf(rhythm.perHour)
                // A rhythm step keeps the offset; a time step moves every minute, wrapping the hour.
                fun step(delta: Int) = rewrite(line, CronStudio.Rhythm(CronStudio.PER_HOUR[index + delta], rhythm.offset))
                fun timeStep(delta: Int) = rewrite(line, CronStudio.Rhythm(rhythm.perHour, (rhythm.offset + delta + 60) % 60))
                val canDown = index > 0
                val canUp = index < CronStudio.PER_HOUR.lastIndex
                row.addView(LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    // canDown and canUp are fixed when the row is built; each step re-renders it.
                    listOf(
                        small("fewer") { if (canDown) step(-1) }.apply { isEnabled = canDown },
                        small("more") { if (canUp) step(+1) }.apply { isEnabled = canUp },
                        small("−1 min") { timeStep(-1) },
                        small("+1 min") { timeStep(+1) },
                    ).forEach { button ->
                        // Four equal shares of the row, each label on one line.
                        button.maxLines = 1
                        button.minWidth = 0
                        button.minimumWidth = 0
                        button.setPadding(dp(2), button.paddingTop, dp(2), button.paddingBottom)
                        addView(button, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    }
                })
            }
            content.addView(row)
        }
    }

    /** Writes a new minute field into [line]'s row of [lines]. */
    private fun rewrite(line: CronStudio.Line, rhythm: CronStudio.Rhythm) {
        val fields = line.job.schedule.split(" ").toMutableList()
        fields[0] = CronStudio.minutes(rhythm).joinToString(",")
        lines[line.at] = line.job.copy(schedule = fields.joinToString(" ")).line
        render()
    }

    private fun renderRaw() {
        header("As text")
        // A refused draft comes back only while the lines are those it was written against.
        val shown = rawDraft?.takeIf { rawDraftFor == lines } ?: lines.joinToString("\n")
        val editor = EditText(this).apply {
            setText(shown)
            typeface = Typeface.MONOSPACE
            textSize = 13f
            setTextColor(ContextCompat.getColor(context, R.color.text_primary))
        }
        content.addView(editor)
        content.addView(small("Use this text") { applyRawText(editor) })
    }

    private fun applyRawText(editText: EditText) {
        // Blank lines and surrounding spaces are dropped before checking and storing.
        val newLines = editText.text.toString().lines().map { it.trim() }.filter { it.isNotEmpty() }
        // One unparsable line rejects the whole text, and the lines stay unchanged.
        val refused = newLines.filter { Crontab.parseLine(it) == null }
        if (refused.isNotEmpty()) {
            // Keep the draft and say which lines the box would refuse.
            rawDraft = editText.text.toString()
            // Records which lines the kept draft was edited against.
            rawDraftFor = lines.toList()
            Toast.makeText(
                this,
                "${refused.size} line(s) the box would refuse: “${refused.first().take(40)}”",
                Toast.LENGTH_LONG
            ).show()
            render()
        } else {
            // The list is replaced in place, keeping the same instance.
            lines.clear()
            lines.addAll(newLines)
            rawDraft = null
            rawDraftFor = emptyList()
            AppLog.i("Cron", "crontab taken from the raw text: ${newLines.size} line(s)")
            render()
        }
    }

    /** The saved timetables: tap to plan one, long-press to delete it; the lines can be saved. */
    private fun renderLibrary() {
        header("Saved timetables")
        val saved = CronLibrary.all(this)
        if (saved.isEmpty()) content.addView(text("No saved timetable yet.", R.style.SectionHint))
        for (s in saved) {
            content.addView(text("${s.name} · ${Ago.dateFr(s.at)}\n${s.detail}  ${s.rate}", R.style.SectionSub).apply {
                setPadding(0, dp(6), 0, dp(6))
                setOnClickListener {
                    lines.clear()
                    lines.addAll(s.lines)
                    render()
                }
                setOnLongClickListener {
                    AlertDialog.Builder(this@CronStudioActivity)
                        .setMessage("Delete “${s.name}”?")
                        .setPositiveButton(R.string.ok) { _, _ -> CronLibrary.delete(this@CronStudioActivity, s.name); render() }
                        .setNegativeButton(R.string.cancel, null)
                        .show()
                    true
                }
            })
        }
        content.addView(small("Save these lines") {
            val name = EditText(this)
            AlertDialog.Builder(this)
                .setTitle("Save as")
                .setView(name)
                .setPositiveButton(R.string.ok) { _, _ ->
                    name.text.toString().trim().takeIf { it.isNotEmpty() }?.let {
                        CronLibrary.save(this, it, lines)
                        render()
                    }
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        })
    }

    /**
     * A clash shows only its at text.
     */
    private fun clashTime(clash: CronStudio.Clash): CharSequence = clash.at

    /**
     * Pads to two digits: 5 gives ":05"; three digits are not truncated.
     */
    private fun colonPadded(minute: Int): CharSequence = ":%02d".format(minute)

    /** Cron days (0 = Sunday) as names, Monday first; all seven read "every day". */
    private fun daysText(days: Set<Int>): String =
        if (days.size == 7) "every day"
        else days.sortedWith { a, b ->
            // This maps 1 to 0 and 0 to 6, so Sunday sorts last.
            fun key(dow: Int) = (dow + 6) % 7   // Monday first
            compareValues(key(a), key(b))
        }.joinToString(", ") { DAYS[it] }

    private fun header(title: String) =
        content.addView(text(title, R.style.SectionHeader).apply { setPadding(0, dp(16), 0, dp(4)) })

    private fun text(s: String, style: Int) = TextView(this, null, 0, style).apply { text = s }

    private fun small(label: String, onTap: () -> Unit) =
        MaterialButton(this, null, com.google.android.material.R.attr.borderlessButtonStyle).apply {
            text = label
            setOnClickListener { onTap() }
        }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        private const val EXTRA_DEVICE = "device"
        private const val EXTRA_LINES = "lines"
        /** Cron's day numbers: 0 = Sunday. */
        private val DAYS = listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")
        private val DAYS_FROM_MONDAY = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
        /** One shade per line, as [CronStudio.PALETTE_SIZE] counts them. */
        private val PALETTE = listOf(R.color.line_1, R.color.line_2, R.color.line_3, R.color.line_4,
            R.color.line_5, R.color.line_6, R.color.line_7, R.color.line_8)

        /** Plans [lines] of box [boxId]; 0 plans without a box (the library). */
        fun intent(ctx: Context, deviceId: Int, lines: List<String>): Intent =
            Intent(ctx, CronStudioActivity::class.java)
                .putExtra(EXTRA_DEVICE, deviceId)
                .putStringArrayListExtra(EXTRA_LINES, ArrayList(lines))
    }
}
