package com.elsavik.link.fleet.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.animation.doOnEnd
import androidx.core.content.ContextCompat
import com.elsavik.link.R
import com.elsavik.link.fleet.MotionProof
import kotlin.math.abs

/**
 * A photo that zooms with a pinch or a double tap and pans while zoomed in, with the detection
 * drawn over it: the lit cells of the box's 4 × 3 detection grid ([zones]) and the moving pixels
 * of the motion [proof], both shown while [showZones].
 */
class ZoomPhotoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatImageView(context, attrs) {

    /** The motion proof whose moving pixels are drawn over the photo, or null. */
    var proof: MotionProof? = null
        set(value) {
            field = value
            proofMask = value?.let(::mask)
            invalidate()
        }

    /** Detection grid cells to light: 0..11, row by row, four to a row. */
    var zones: List<Int> = emptyList()
        set(value) {
            field = value
            invalidate()
        }

    /** Setting true replays the zones' blink; it reads false again once the blink is over. */
    var blinkZones: Boolean = false
        set(value) {
            // Cleared first, so the end of the blink it cancels does not reset the new one.
            val old = blinker
            blinker = null
            old?.cancel()
            field = value
            zoneAlpha = 1f
            if (value) blinker = ValueAnimator.ofFloat(1f, 0.15f).apply {
                duration = BLINK_MS
                repeatCount = BLINKS * 2 - 1
                repeatMode = ValueAnimator.REVERSE
                addUpdateListener {
                    zoneAlpha = it.animatedValue as Float
                    invalidate()
                }
                doOnEnd { if (blinker === it) blinkZones = false }
                start()
            }
            invalidate()
        }

    /** Whether the zones and the proof are drawn. */
    var showZones: Boolean = false
        set(value) {
            field = value
            invalidate()
        }

    /** Called with +1 (next) or -1 (previous) when the photo, not zoomed in, is flung sideways. */
    var onSwipe: ((Int) -> Unit)? = null

    private var blinker: ValueAnimator? = null
    private var zoneAlpha = 1f
    private var proofMask: Bitmap? = null

    /**
     * The user's zoom and pan, in view pixels, applied after the photo is fitted to the view.
     * Null only while the ImageView constructor runs, which may already set a drawable.
     */
    private var zoom: Matrix? = Matrix()
    private var scale = 1f

    private val zoneFill = Paint().apply { color = ContextCompat.getColor(context, R.color.accent_behind) }
    private val zoneStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.accent)
        style = Paint.Style.STROKE
        strokeWidth = 2f * resources.displayMetrics.density
    }
    private val proofPaint = Paint()

    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoomTo(scale * detector.scaleFactor, detector.focusX, detector.focusY)
            return true
        }
    })

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            // Not zoomed in, the photo fills the view and a drag has nothing to move.
            if (scale <= 1f) return false
            zoom?.postTranslate(-dx, -dy)
            settle()
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
            if (scale > 1f || abs(vx) <= abs(vy)) return false
            // A fling to the left brings the next photo.
            onSwipe?.invoke(if (vx < 0) 1 else -1)
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (scale > 1f) zoomTo(1f, width / 2f, height / 2f) else zoomTo(DOUBLE_TAP_SCALE, e.x, e.y)
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent) = performClick()
    })

    init {
        scaleType = ScaleType.MATRIX
    }

    /** A new photo starts unzoomed. */
    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        resetZoom()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        resetZoom()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaler.onTouchEvent(event)
        if (!scaler.isInProgress) gestures.onTouchEvent(event)
        // While zoomed in, a drag pans the photo instead of scrolling what holds it.
        parent?.requestDisallowInterceptTouchEvent(scale > 1f)
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!showZones) return
        val photo = photoRect() ?: return
        val cellW = photo.width() / GRID_COLUMNS
        val cellH = photo.height() / GRID_ROWS
        zoneFill.alpha = (zoneAlpha * 255).toInt()
        zoneStroke.alpha = (zoneAlpha * 255).toInt()
        for (zone in zones) {
            val left = photo.left + zone % GRID_COLUMNS * cellW
            val top = photo.top + zone / GRID_COLUMNS * cellH
            val cell = RectF(left, top, left + cellW, top + cellH)
            canvas.drawRect(cell, zoneFill)
            canvas.drawRect(cell, zoneStroke)
        }
        val p = proof ?: return
        val mask = proofMask ?: return
        // The proof's canvas is turned by its rotation, then stretched over the photo.
        val m = Matrix().apply { postRotate(p.rotation.toFloat(), p.width / 2f, p.height / 2f) }
        val turned = RectF(0f, 0f, p.width.toFloat(), p.height.toFloat()).also { m.mapRect(it) }
        m.postConcat(Matrix().apply { setRectToRect(turned, photo, Matrix.ScaleToFit.FILL) })
        canvas.drawBitmap(mask, m, proofPaint)
    }

    /** The moving pixels of [p] in the accent colour, the others transparent. */
    private fun mask(p: MotionProof): Bitmap {
        val colors = IntArray(p.width * p.height)
        val lit = (ContextCompat.getColor(context, R.color.accent) and 0x00FFFFFF) or PROOF_ALPHA
        p.pixels.forEach { colors[it] = lit }
        return Bitmap.createBitmap(colors, p.width, p.height, Bitmap.Config.ARGB_8888)
    }

    /** Where the photo is drawn in the view, or null before it has a size. */
    private fun photoRect(): RectF? {
        val d = drawable ?: return null
        if (d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return null
        return RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
            .also { imageMatrix.mapRect(it) }
    }

    private fun resetZoom() {
        val z = zoom ?: return
        z.reset()
        scale = 1f
        settle()
    }

    private fun zoomTo(target: Float, focusX: Float, focusY: Float) {
        val next = target.coerceIn(1f, MAX_SCALE)
        val factor = next / scale
        scale = next
        zoom?.postScale(factor, factor, focusX, focusY)
        settle()
    }

    /**
     * Keeps the zoomed photo over the whole view (centred along a side it does not fill) and
     * applies fit and zoom to the image.
     */
    private fun settle() {
        val z = zoom ?: return
        val d = drawable ?: return
        if (width == 0 || height == 0 || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return
        val bounds = RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        val fit = Matrix().apply {
            setRectToRect(bounds, RectF(0f, 0f, width.toFloat(), height.toFloat()), Matrix.ScaleToFit.CENTER)
        }
        val shown = RectF(bounds).also { Matrix(fit).apply { postConcat(z) }.mapRect(it) }
        z.postTranslate(
            inside(shown.left, shown.right, width.toFloat()),
            inside(shown.top, shown.bottom, height.toFloat()),
        )
        imageMatrix = fit.apply { postConcat(z) }
    }

    /** The shift that centres [start]..[end] in [size] when shorter, else closes any gap at an edge. */
    private fun inside(start: Float, end: Float, size: Float): Float = when {
        end - start <= size -> (size - (end - start)) / 2 - start
        start > 0 -> -start
        end < size -> size - end
        else -> 0f
    }

    private companion object {
        const val GRID_COLUMNS = 4
        const val GRID_ROWS = 3
        const val MAX_SCALE = 5f
        const val DOUBLE_TAP_SCALE = 2.5f
        const val BLINK_MS = 250L
        const val BLINKS = 3
        const val PROOF_ALPHA = 0xB0 shl 24
    }
}
