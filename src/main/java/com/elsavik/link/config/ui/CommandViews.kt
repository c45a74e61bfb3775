package com.elsavik.link.config.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.elsavik.link.R
import com.elsavik.link.config.CommandVocabulary

/** Term and colored-chip rendering for commands. */
object CommandViews {

    /** Only the part still to type, so tapping never duplicates the prefix. */
    fun term(typed: String, command: CommandVocabulary.Command): String {
        // Leading spaces are dropped so they never count toward the prefix.
        val t = typed.trimStart()
        // The last half-typed word is dropped: "set mo" gives prefix "set ", and a single word
        // gives no prefix.
        val prefix = when {
            t.isBlank() -> ""
            // After a space, everything typed so far is the finished prefix: "set " stays "set ".
            t.endsWith(" ") -> t
            else -> t.substringBeforeLast(' ', "").let { if (it.isBlank()) "" else "$it " }
        }
        if (prefix.isBlank()) return command.name
        if (!command.name.startsWith(prefix, ignoreCase = true)) return command.name
        // The prefix is matched ignoring case, so its length cuts the name: "set " against "set
        // mode" leaves "mode".
        val rest = command.name.substring(prefix.length).trim()
        // When the name is exactly the prefix, nothing would remain, so the whole name is offered.
        return rest.ifBlank { command.name }
    }

    /** Color resource for a term: disruptive terms warn, the rest are colored by kind. */
    fun colorOf(kind: CommandVocabulary.Kind, disruptive: Boolean): Int = when {
        // Checked first, so a disruptive term warns whatever its kind.
        disruptive -> R.color.state_warning
        kind == CommandVocabulary.Kind.COMMAND || kind == CommandVocabulary.Kind.REQUIRED -> R.color.accent
        kind == CommandVocabulary.Kind.VALUE -> R.color.blue_200
        else -> R.color.text_primary
    }

    /**
     * A rounded, tappable pill. A non-blank [hint] is shown in small text
     * under the label; leave it blank normally.
     */
    fun chip(
        ctx: Context,
        label: String,
        kind: CommandVocabulary.Kind,
        disruptive: Boolean,
        hint: String = "",
        onPick: () -> Unit
    ): View {
        val color = ContextCompat.getColor(ctx, colorOf(kind, disruptive))
        val name = TextView(ctx).apply {
            text = label
            textSize = 14f
            setTextColor(color)
            if (kind == CommandVocabulary.Kind.REQUIRED || kind == CommandVocabulary.Kind.COMMAND)
                setTypeface(typeface, Typeface.BOLD)
        }
        // Plain options are drawn without an outline; everything else is
        // outlined in its own color.
        val bordered = kind != CommandVocabulary.Kind.OPTION || disruptive
        if (hint.isBlank()) {
            val pill = chipBox(ctx, if (bordered) color else null)
            pill.addView(name)
            // One tap, one thing: the whole pill picks.
            pill.setOnClickListener { onPick() }
            return pill
        }
        // The vertical shell stacks the hint under the label, and the whole pill still picks.
        return chipBox(ctx, if (bordered) color else null).apply {
            addView(name)
            addView(TextView(ctx).apply {
                text = hint
                textSize = 11f
                setTextColor(ContextCompat.getColor(ctx, R.color.text_hint))
            })
            setOnClickListener { onPick() }
        }
    }

    /** The shared pill shell: shape, optional outline, layout. */
    private fun chipBox(ctx: Context, borderColor: Int?): LinearLayout = LinearLayout(ctx).apply {
        // Density-scaled pixels, truncated: at density 2.75, dp(6) is 16.
        fun dp(v: Int) = (v * ctx.resources.displayMetrics.density).toInt()
        orientation = LinearLayout.VERTICAL
        // mutate() gives this chip its own drawable state, so setting the stroke does not restyle
        // other chips built from bg_chip.
        background = ContextCompat.getDrawable(ctx, R.drawable.bg_chip)?.mutate()
            ?.also { d -> if (borderColor != null && d is GradientDrawable) d.setStroke(dp(1), borderColor) }
        isClickable = true
        isFocusable = true
        minimumHeight = dp(44)
        gravity = Gravity.CENTER_VERTICAL
        val pad = 14
        setPadding(dp(pad), dp(6), dp(pad), dp(6))
        layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { marginEnd = dp(6) }
    }
}
