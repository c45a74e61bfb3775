package com.elsavik.link.box.ui

import android.content.Context
import android.graphics.Typeface
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.elsavik.link.R
import com.elsavik.link.box.FileReading

/** Renders FileReading rows into a nested, collapsible tree of plain TextViews,
 *  and colourises console windows (LogLine.parse). */
object FileViews {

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
            val parsed = com.elsavik.link.box.LogLine.parse(line)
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
    fun colorOf(level: com.elsavik.link.box.LogLine.Level): Int = when (level) {
        com.elsavik.link.box.LogLine.Level.TRACE -> R.color.text_hint
        com.elsavik.link.box.LogLine.Level.DEBUG -> R.color.blue_200
        com.elsavik.link.box.LogLine.Level.INFO -> R.color.state_ok
        com.elsavik.link.box.LogLine.Level.WARN -> R.color.state_warning
        com.elsavik.link.box.LogLine.Level.ERROR,
        com.elsavik.link.box.LogLine.Level.CRITICAL -> R.color.state_error
    }
}
