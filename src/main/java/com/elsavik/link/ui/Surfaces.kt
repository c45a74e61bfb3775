package com.elsavik.link.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.View
import androidx.core.content.ContextCompat
import com.elsavik.link.R
import com.google.android.material.button.MaterialButton

/**
 * Shared surface treatments: the content panel, the pressable tile, the icon tile, the buttons
 * and the choice chip, kept in one place so they look the same on every screen.
 */
object Surfaces {

    /** The resting look for a row of information: flat card, no interaction. */
    fun panel(ctx: Context, radius: Int = 16): GradientDrawable =
        GradientDrawable().apply {
            // radius is in dp and converted to pixels here.
            cornerRadius = dp(ctx, radius).toFloat()
            setColor(ContextCompat.getColor(ctx, R.color.dark_card))
        }

    /**
     * The look for a row/tile you can tap: same card fill, with a pressable ripple on top and a
     * resting outline. [accent] swaps the outline to the accent colour (slightly heavier).
     */
    fun tappable(ctx: Context, radius: Int = 16, accent: Boolean = false): RippleDrawable {
        val body = GradientDrawable().apply {
            cornerRadius = dp(ctx, radius).toFloat()
            setColor(ContextCompat.getColor(ctx, R.color.dark_card))
            // The accent outline is 2 dp against 1 dp for the plain one, so the chosen tile reads
            // heavier.
            setStroke(
                dp(ctx, if (accent) 2 else 1),
                ContextCompat.getColor(ctx, if (accent) R.color.accent else R.color.ui_outline)
            )
        }
        // With a null mask the ripple is clipped to the body layer, so it follows the rounded
        // corners and stays inside the card.
        return RippleDrawable(
            ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.accent_wash)),
            body,
            null
        )
    }

    /** The icon tile behind a tappable's glyph: a quieter fill. */
    fun tile(ctx: Context, radius: Int = 11): GradientDrawable =
        GradientDrawable().apply {
            cornerRadius = dp(ctx, radius).toFloat()
            setColor(ContextCompat.getColor(ctx, R.color.dark_tile))
        }

    // --- buttons ----------------------------------------------------------------------------
    //
    // The accent button is the main action of a screen, the outlined one an alternative on that
    // same screen, and red means "deletes or forgets".

    /** The screen's one action: accent fill, ink text, all-caps off. */
    fun primary(button: MaterialButton): MaterialButton = button.apply {
        isAllCaps = false
        minHeight = dp(context, 50)
        backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.accent))
        setTextColor(ContextCompat.getColor(context, R.color.on_accent))
        // Width 0 removes any outline the button's style would draw, so only the accent fill
        // shows.
        strokeWidth = 0
    }

    /** An alternative on the same screen: quiet card fill, outline, light text. */
    fun secondary(button: MaterialButton): MaterialButton = button.apply {
        isAllCaps = false
        minHeight = dp(context, 50)
        backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.dark_card))
        setTextColor(ContextCompat.getColor(context, R.color.text_primary))
        strokeWidth = dp(context, 1)
        strokeColor = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.ui_outline))
    }

    /** Deletes or forgets something: red text and outline. */
    fun danger(button: MaterialButton): MaterialButton = button.apply {
        isAllCaps = false
        minHeight = dp(context, 50)
        backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.dark_card))
        setTextColor(ContextCompat.getColor(context, R.color.red_accent))
        strokeWidth = dp(context, 1)
        strokeColor = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.red_accent))
    }

    /** A choice among several: accent when it is the one applied. */
    fun chip(view: View, chosen: Boolean) {
        val ctx = view.context
        // A new drawable on each call replaces the previous background, so calling again with
        // another chosen value switches the look.
        view.background = GradientDrawable().apply {
            cornerRadius = dp(ctx, 12).toFloat()
            setColor(ContextCompat.getColor(ctx, if (chosen) R.color.accent else R.color.dark_tile))
        }
        if (view is MaterialButton) {
            // Only the fill marks the choice. Text colour is set only on MaterialButton; other
            // views keep theirs.
            view.strokeWidth = 0
            view.setTextColor(
                ContextCompat.getColor(ctx, if (chosen) R.color.on_accent else R.color.text_primary)
            )
        }
    }

    /**
     * Truncates toward zero. 16 dp at density 2.625 gives 42 px, and 1 dp at density 0.75 gives 0
     * px.
     */
    private fun dp(ctx: Context, dp: Int): Int =
        (dp * ctx.resources.displayMetrics.density).toInt()
}
