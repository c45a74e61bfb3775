package com.elsavik.link.motion

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Labels drawn as pills over the scene, one per placed object. A null position leaves the
 * object unlabelled rather than guessed.
 */
class SceneLabelsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /** One object ready to draw: its label and where on screen. */
    class Placed(val at: PointF?, val text: String, val mark: SceneModel.Mark)

    /**
     * It is neither clickable nor focusable, so the labels overlay never takes focus.
     */
    init { isClickable = false; isFocusable = false }

    private val density = resources.displayMetrics.density

    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 13 * density
        color = 0xFF0E0E11.toInt()
        isFakeBoldText = true
    }
    private val pill = Paint(Paint.ANTI_ALIAS_FLAG)

    var placed: List<Placed> = emptyList()
        private set

    fun show(labels: List<Placed>) {
        placed = labels
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        placed.forEach { label ->
            val at = label.at ?: return@forEach
            pill.color = ObjectColours.of(label.mark.kind, label.mark.parked)
            drawPill(canvas, label.text, at.x, at.y, text, pill, density)
        }
    }

    companion object {
        /**
         * A pill reading [label], centred above (x, y), filled with [pill] and lettered with
         * [text].
         */
        fun drawPill(
            canvas: Canvas, label: String, x: Float, y: Float, text: Paint, pill: Paint, density: Float,
        ) {
            val padH = 6 * density
            val padV = 4 * density
            val textW = text.measureText(label)
            val boxW = textW + 2 * padH
            // At density 2 the text is 26 px, so the box is 26 + 2 × 8 = 42 px tall.
            val boxH = text.textSize + 2 * padV
            val left = x - boxW / 2
            // The pill's bottom sits 4 dp above (x, y), so it never covers the point it labels.
            val top = y - boxH - 4 * density
            // A corner radius of half the box height gives fully round ends.
            canvas.drawRoundRect(RectF(left, top, left + boxW, top + boxH), boxH / 2, boxH / 2, pill)
            canvas.drawText(label, left + padH, top + boxH - 4 * density - text.descent() / 2, text)
        }
    }
}
