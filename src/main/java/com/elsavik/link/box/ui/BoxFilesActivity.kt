package com.elsavik.link.box.ui

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.elsavik.link.R
import com.elsavik.link.box.FileReading
import com.elsavik.link.box.LogLine
import com.elsavik.link.boxlink.BoxApi
import com.elsavik.link.boxlink.BoxSession
import com.elsavik.link.config.CommandChannel
import com.elsavik.link.fleet.Ago
import com.elsavik.link.stats.StatsRepository
import com.elsavik.link.ui.SecureActivity
import com.elsavik.link.util.AppLog
import com.elsavik.link.util.ScreenTrace
import com.google.android.material.button.MaterialButton
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One family of a box's files: those the box uploaded, newest first and a page at a time, each
 * opened into its reading (a folded tree for documents, coloured lines for logs), and a fresh
 * one asked of the box — read straight off it over the direct link, else sent for by SMS and
 * awaited in the listing.
 */
class BoxFilesActivity : SecureActivity(), ScreenTrace.Described {

    /** A kind of file: its listing suffix, its name on the box, and the command that sends one. */
    enum class Family(val label: String, val hint: String, val suffix: String, val kind: String, val command: String) {
        STATS("Health reports", "The .stats reports the box sent", ".stats", "stats", "send stat"),
        CONF("Settings", "The .conf snapshots of its configuration", ".conf", "conf", "send conf"),
        TASKS("Schedule", "The .tasks files: what the box runs on its own", ".tasks", "tasks", "send task"),
        LOG("Logs", "The .log files of its software", ".log", "log", "send log"),
    }

    val boxId: Int get() = intent.getIntExtra(EXTRA_DEVICE, 0)
    private val family: Family get() = Family.valueOf(intent.getStringExtra(EXTRA_FAMILY) ?: Family.STATS.name)

    override val screenDescription: String get() = "T-$boxId · ${family.label}"

    private lateinit var status: TextView
    private lateinit var list: LinearLayout
    private lateinit var more: MaterialButton
    private lateinit var request: MaterialButton
    private lateinit var reader: LinearLayout
    private lateinit var readerTitle: TextView
    private lateinit var toggle: MaterialButton
    private lateinit var body: LinearLayout

    /** Where the next listing page starts; null once the listing ended. */
    private var cursor: StatsRepository.FileCursor? = null
    private val shown = mutableListOf<StatsRepository.Entry>()

    /** The opened file's rows and text; the toggle switches the tree and the plain text. */
    private var reading: FileReading.Reading? = null
    private var asText = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val content = screen(this, "T-$boxId · ${family.label}")
        content.addView(text(family.hint, R.style.SectionHint))
        request = MaterialButton(this).apply {
            text = "Ask the box for a new one"
            setOnClickListener { requestFile() }
        }
        content.addView(request)
        status = text("", R.style.SectionSub)
        content.addView(status)
        reader = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; isVisible = false }
        readerTitle = text("", R.style.SectionTitle)
        toggle = MaterialButton(this, null, com.google.android.material.R.attr.borderlessButtonStyle).apply {
            setOnClickListener { asText = !asText; renderReading() }
        }
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        reader.addView(readerTitle)
        reader.addView(toggle)
        reader.addView(body)
        content.addView(reader)
        content.addView(text(getString(R.string.command_files), R.style.SectionHeader).apply { setPadding(0, dp(16), 0, dp(4)) })
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(list)
        more = MaterialButton(this, null, com.google.android.material.R.attr.borderlessButtonStyle).apply {
            text = "More"
            isVisible = false
            setOnClickListener { fetchPage() }
        }
        content.addView(more)
        fetchPage()
    }

    /** Entries of this family; the listing may hold other files beside them. */
    fun belongs(entry: StatsRepository.Entry): Boolean = entry.name.endsWith(family.suffix)

    /**
     * Reads the entry's text for this activity's boxId; a null result is returned as is.
     */
    private suspend fun openFileText(entry: StatsRepository.Entry): String? = StatsRepository.text(this, boxId, entry)

    /**
     * Looks up the box file by kind; a null result is passed straight back.
     */
    private suspend fun readBoxFile(api: BoxApi, kind: String): BoxApi.BoxFile? = api.file(kind)

    /** The next page of the listing, added under the ones shown. */
    private fun fetchPage() {
        more.isEnabled = false
        if (shown.isEmpty()) status.text = "Reading the list…"
        lifecycleScope.launch {
            try {
                val page = StatsRepository.filePage(family.suffix, cursor, boxId, keep = ::belongs)
                cursor = page.next
                shown += page.entries
                page.entries.forEach { list.addView(entryRow(it)) }
                status.text = if (shown.isEmpty()) "No ${family.label.lowercase()} listed for this box." else ""
                more.isVisible = cursor != null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                status.text = "The list could not be read: ${e.message ?: e.javaClass.simpleName}"
            }
            more.isEnabled = true
        }
    }

    private fun entryRow(entry: StatsRepository.Entry): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(ContextCompat.getColor(context, R.color.dark_card))
        setPadding(dp(10), dp(8), dp(10), dp(8))
        addView(text(entry.name, R.style.CardValue))
        addView(text(if (entry.loggedAtMs > 0) Ago.dateTimeFr(entry.loggedAtMs) else "—", R.style.CardLabel))
        setOnClickListener { open(entry) }
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) }
    }

    /** Downloads one listed file and shows its reading. */
    private fun open(entry: StatsRepository.Entry) {
        status.text = "Opening ${entry.name}…"
        lifecycleScope.launch {
            try {
                val text = openFileText(entry) ?: ""
                show(entry.name, text)
                status.text = ""
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                status.text = "${entry.name} could not be read: ${e.message ?: e.javaClass.simpleName}"
            }
        }
    }

    private fun show(name: String, text: String) {
        reading = FileReading.of(name, text)
        asText = false
        readerTitle.text = name
        renderReading()
    }

    private fun renderReading() {
        val r = reading ?: return
        reader.isVisible = true
        body.removeAllViews()
        toggle.isVisible = r.rows.isNotEmpty()
        toggle.text = if (asText) "As a tree" else "As text"
        r.problem?.let { body.addView(text(it, R.style.SectionSub).apply { setTextColor(ContextCompat.getColor(context, R.color.state_warning)) }) }
        when {
            r.rows.isNotEmpty() && !asText -> body.addView(folded(this, r.rows))
            r.rows.isNotEmpty() -> body.addView(mono(r.rows.joinToString("\n", transform = ::readingText)))
            family == Family.LOG -> body.addView(mono("").apply { text = colour(context, r.raw.orEmpty()) })
            else -> body.addView(mono(r.raw.orEmpty()))
        }
    }

    /**
     * Two spaces per depth level, so a depth-2 section "power" renders as "    POWER".
     */
    private fun readingText(row: FileReading.Row): CharSequence = when (row) {
        is FileReading.Row.Section -> "  ".repeat(row.depth) + row.title.uppercase()
        is FileReading.Row.Field -> "  ".repeat(row.depth) + row.label + ": " + row.value
    }

    /**
     * A fresh file: read off the box over the direct link when it is this box's, else sent for
     * with the family's command and awaited in the listing as an entry not listed before.
     */
    private fun requestFile() {
        request.isEnabled = false
        lifecycleScope.launch {
            try {
                val api = BoxSession.configurationApi(boxId)
                if (api != null) {
                    status.text = "Reading it off the box…"
                    val file = withContext(Dispatchers.IO) { readBoxFile(api, family.kind) }
                    if (file == null) status.text = "The box has no such file." else {
                        show(file.name, file.text)
                        status.text = ""
                    }
                    return@launch
                }
                val known = StatsRepository.filePage(family.suffix, null, boxId, keep = ::belongs).entries.map { it.id }.toSet()
                val channel = CommandChannel.available(boxId).firstOrNull()
                    ?: run { status.text = getString(R.string.control_no_channel); return@launch }
                when (val outcome = CommandChannel.send(this@BoxFilesActivity, family.command, channel, boxId)) {
                    is CommandChannel.Outcome.Failed -> { status.text = "“${family.command}” not sent: ${outcome.reason}"; return@launch }
                    else -> AppLog.i(LOG, "T-$boxId '${family.command}' via $channel → $outcome")
                }
                val started = System.currentTimeMillis()
                while (System.currentTimeMillis() - started < WAIT_MS) {
                    status.text = "“${family.command}” sent; waiting for the file (${(System.currentTimeMillis() - started) / 1000} s)…"
                    delay(POLL_MS)
                    val fresh = StatsRepository.filePage(family.suffix, null, boxId, keep = ::belongs).entries
                        .firstOrNull { it.id !in known }
                    if (fresh != null) {
                        shown.add(0, fresh)
                        list.addView(entryRow(fresh), 0)
                        open(fresh)
                        return@launch
                    }
                }
                status.text = "No new file arrived within ${WAIT_MS / 60_000} minutes."
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                status.text = "Could not get a new file: ${e.message ?: e.javaClass.simpleName}"
            } finally {
                request.isEnabled = true
            }
        }
    }

    private fun text(s: String, style: Int) = TextView(this, null, 0, style).apply { text = s }

    private fun mono(s: String) = TextView(this, null, 0, R.style.SectionBody).apply {
        text = s
        typeface = Typeface.MONOSPACE
        textSize = 12f
        setTextIsSelectable(true)
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        private const val EXTRA_DEVICE = "device"
        private const val EXTRA_FAMILY = "family"
        private const val LOG = "Files"
        /** How long a requested file is waited for, and how often the listing is read meanwhile. */
        private const val WAIT_MS = 4 * 60_000L
        private const val POLL_MS = 8_000L

        fun open(ctx: Context, deviceId: Int, family: Family) {
            ctx.startActivity(Intent(ctx, BoxFilesActivity::class.java)
                .putExtra(EXTRA_DEVICE, deviceId).putExtra(EXTRA_FAMILY, family.name))
        }

        /**
         * Sets the content of a screen built in code: a header row (back, then [title]) above a
         * scrolling column, which it gives.
         */
        internal fun screen(activity: AppCompatActivity, title: String): LinearLayout {
            val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            root.addView(header(activity, title) { activity.onBackPressedDispatcher.onBackPressed() })
            val pad = { v: Int -> (v * activity.resources.displayMetrics.density).toInt() }
            val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(pad(16), pad(8), pad(16), pad(16)) }
            root.addView(ScrollView(activity).apply { addView(content) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            activity.setContentView(root)
            return content
        }

        /** The screen's header row: back, then the title. */
        private fun header(ctx: Context, title: String, onBack: () -> Unit): View = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setBackgroundColor(ContextCompat.getColor(ctx, R.color.dark_header))
            val density = ctx.resources.displayMetrics.density
            val pad = (8 * density).toInt()
            setPadding(pad, pad, pad, pad)
            addView(ImageButton(ctx).apply {
                setImageResource(R.drawable.ic_chevron_left)
                background = null
                contentDescription = ctx.getString(R.string.close)
                setOnClickListener { onBack() }
            }, LinearLayout.LayoutParams((48 * density).toInt(), (48 * density).toInt()))
            addView(TextView(ctx, null, 0, R.style.CardTitle).apply { text = title; setPadding(pad, 0, 0, 0) })
        }

        /** Nested, collapsible [section] tree, built as plain TextViews
         *  — no card/chevron graphics. Sections start COLLAPSED (header shows how many lines
         *  it holds); tapping a header toggles its body. */
        fun folded(ctx: Context, rows: List<FileReading.Row>): View {
            /** One open `[section]` on the nesting stack: its depth and the container its
             *  child rows/sections are appended to. */
            data class Open(val depth: Int, val body: LinearLayout)

            val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
            // Depths on the stack rise strictly from bottom to top, and the top is the innermost open
            // section.
            val stack = ArrayDeque<Open>()

            rows.forEachIndexed { index, row ->
                val depth = when (row) {
                    is FileReading.Row.Section -> row.depth
                    is FileReading.Row.Field -> row.depth
                }
                // Pop back to the parent: close every section at the same or deeper depth.
                while (stack.isNotEmpty() && stack.last().depth >= depth) stack.removeLast()
                // A row with no shallower open section goes straight into root.
                val parent = stack.lastOrNull()?.body ?: root

                when (row) {
                    is FileReading.Row.Field -> parent.addView(row(ctx, row))
                    is FileReading.Row.Section -> {
                        // Field lines nested under this section (so the header tells you before you open it).
                        val count = rows.drop(index + 1).takeWhile {
                            when (it) { is FileReading.Row.Section -> it.depth > depth
                                        is FileReading.Row.Field -> it.depth > depth }
                        }.count { it is FileReading.Row.Field }

                        // Bodies start GONE, so every section is collapsed at first.
                        val box = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
                        // row() returns a bare TextView for a Section, so the cast holds.
                        val header = (row(ctx, row) as TextView).apply {
                            paintHead(this, row, count, expanded = false)
                            setOnClickListener {
                                val open = box.visibility != View.VISIBLE
                                box.visibility = if (open) View.VISIBLE else View.GONE
                                paintHead(this, row, count, open)
                            }
                            background = ContextCompat.getDrawable(ctx, android.R.drawable.list_selector_background)
                        }
                        parent.addView(header)
                        // The header must be added before its body so the body opens below it.
                        parent.addView(box)
                        // Pushed last so the rows that follow at a greater depth nest into this body.
                        stack.addLast(Open(depth, box))
                    }
                }
            }
            return root
        }

        private fun paintHead(tv: TextView, row: FileReading.Row, count: Int, expanded: Boolean) {
            // Only Section rows reach here. A collapsed header reads "▸ Title  ·  3"; an expanded one
            // reads "▾ Title".
            tv.text = (if (expanded) "▾ " else "▸ ") + (row as FileReading.Row.Section).title +
                (if (expanded) "" else "  ·  $count")
        }

        /** A section header (bold accent) or a key/value line (wrapping value column). */
        fun row(ctx: Context, row: FileReading.Row): View {
            val density = ctx.resources.displayMetrics.density
            val dp = { v: Int -> (v * density).toInt() }
            return when (row) {
                is FileReading.Row.Section -> TextView(ctx).apply {
                    text = row.title; textSize = 15f; setTypeface(null, Typeface.BOLD)
                    setTextColor(ContextCompat.getColor(ctx, R.color.accent))
                    // Indent is 8dp plus 12dp per depth level, so depth 2 gets 32dp. Field rows use
                    // the same rule, which keeps them under their header.
                    setPadding(dp(8 + row.depth * 12), dp(14), 0, dp(4))
                }
                is FileReading.Row.Field -> LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                    setPadding(dp(8 + row.depth * 12), dp(3), 0, dp(3))
                    addView(TextView(ctx).apply {
                        text = row.label; textSize = 13f
                        setTextColor(ContextCompat.getColor(ctx, R.color.text_secondary))
                        // Zero width with weights splits the row 45/55 between label and value, and a
                        // long value wraps in its own column.
                        layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.45f)
                    })
                    addView(TextView(ctx).apply {
                        text = row.value; textSize = 13f
                        setTextColor(ContextCompat.getColor(ctx, R.color.text_primary))
                        layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.55f)
                    })
                }
            }
        }

        /** Colourise a console window: each line painted by its level; the line up to the
         *  first ":" after the component name set in bold. Lines that don't parse keep the
         *  colour of the line before them. */
        fun colour(ctx: Context, window: String): CharSequence {
            val sb = android.text.SpannableStringBuilder()
            // Lines that come before the first parsable line use this colour.
            var current = ContextCompat.getColor(ctx, R.color.text_secondary)  // colour of the current line (continuation of a wrap included)
            for (line in window.lineSequence()) {
                val parsed = LogLine.parse(line)
                if (parsed != null) current = ContextCompat.getColor(ctx, colorOf(parsed.level))
                val start = sb.length
                // Every line gets a newline, the last one included.
                sb.append(line).append('\n')
                sb.setSpan(ForegroundColorSpan(current), start, sb.length,
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                if (parsed != null) {
                    // bold from the line start up to the first ":" after the component name
                    val colon = line.indexOf(':', line.indexOf(parsed.component))
                    // Skips lines with no colon (-1), and a colon at 0, which would give an empty
                    // span.
                    if (colon > 0) {
                        sb.setSpan(StyleSpan(Typeface.BOLD), start, start + colon,
                            android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            }
            return sb
        }

        /**
         * Returns a colour resource id, not a colour; callers resolve it with ContextCompat.getColor.
         */
        fun colorOf(level: LogLine.Level): Int = when (level) {
            LogLine.Level.TRACE -> R.color.text_hint
            LogLine.Level.DEBUG -> R.color.blue_200
            LogLine.Level.INFO -> R.color.state_ok
            LogLine.Level.WARN -> R.color.state_warning
            LogLine.Level.ERROR,
            LogLine.Level.CRITICAL -> R.color.state_error
        }
    }
}
