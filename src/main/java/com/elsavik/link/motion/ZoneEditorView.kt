/*
 * A custom View that shows a bitmap through an affine matrix and lets the user reshape polygons
 * whose points are stored as fractions (0 to 1) of the bitmap size. Each touch event goes first to
 * a scale detector for pinch zoom. It then goes to a gesture detector, unless a pinch is in
 * progress. The detector's scroll either moves the corner picked at ACTION_DOWN or pans the image,
 * and its single tap adds, holds, places or selects. Every point goes through `matrix` to the
 * screen for drawing and hit tests, and through its inverse back to image fractions. Edits are
 * reported through onChanged and selection changes through onSelection, while onDraw fits the
 * photo lazily once the view has a size.
 */
package com.elsavik.link.motion

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import androidx.core.content.ContextCompat
import com.elsavik.link.R
import kotlin.math.min

/**
 * Photo editor for zones: pinch to zoom, drag the image to pan, drag a corner
 * handle to reshape, tap an edge midpoint to add a corner, tap inside another
 * zone to select it.
 */
class ZoneEditorView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * With a null photo, onDraw paints only the placeholder color and onTouchEvent returns false.
     */
    var photo: Bitmap? = null
        set(value) {
            field = value
            // A new photo needs a new fit. This runs on the next draw, when the view size is
            // known. A height that is not fixed follows the photo, so the view is measured again.
            fitted = false
            requestLayout()
            invalidate()
        }

    /** The zones being edited (handed in as copies). */
    val zones = mutableListOf<ZonePolygon>()

    /** The zone tapping acts on; -1 = none selected. */
    var active = -1
        /**
         * Any value outside zones.indices behaves as no selection, because getActiveZone returns
         * null for it.
         */
        private set

    /** The selected zone's corner held for dragging; -1 = none. */
    var held = -1
        /**
         * Set by tapping a corner or inserting one at an edge midpoint. It is cleared by select,
         * setZones, clearActive, newZone, a corner removal or the end of a drag.
         */
        private set

    /** Off: taps and drags leave the zones alone. */
    var editable = true

    /** Called when the selected zone or the held corner changes. */
    var onSelection: (() -> Unit)? = null

    /**
     * Each polygon is stored as its copyOf result, and the old indices are dropped. Neither
     * onChanged nor onSelection fires here.
     */
    fun setZones(list: List<ZonePolygon>) {
        zones.clear()
        zones.addAll(list.map { it.copyOf() })
        active = -1
        held = -1
        invalidate()
    }

    /**
     * False for an empty list and also when every zone has an empty point list.
     */
    val hasDrawing: Boolean get() = zones.any { it.points.isNotEmpty() }

    /**
     * getOrNull turns -1 or any out-of-range index into null, so callers need no range check.
     */
    fun getActiveZone(): ZonePolygon? = zones.getOrNull(active)

    /** The learned depth; its places are drawn as silhouettes. */
    var learned: LearnedDepth? = null
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Any index outside zones, including -1, deselects. The held corner is always dropped, and
     * onSelection fires even when the index is unchanged.
     */
    fun select(index: Int) {
        active = if (index in zones.indices) index else -1
        held = -1
        invalidate()
        onSelection?.invoke()
    }

    fun deselect() = select(-1)

    /** Whether the held corner can be removed: a zone keeps at least three corners. */
    val canRemoveCorner: Boolean
        get() = held >= 0 && getActiveZone()?.points?.size ?: 0 > 3

    /** Removes the held corner of the selected zone. */
    fun removeHeldCorner(): Boolean {
        val zone = getActiveZone() ?: return false
        // A quad can lose no corner and a pentagon can lose one, since more than three must
        // remain.
        if (!canRemoveCorner) return false
        zone.points.removeAt(held)
        held = -1
        invalidate()
        // Only onChanged fires here, even though held also changed.
        onChanged?.invoke()
        return true
    }

    /**
     * Out-of-range active makes this a no-op. Removal shifts later zones down one index, so
     * nothing stays selected.
     */
    fun clearActive() {
        if (active < 0 || active >= zones.size) return
        zones.removeAt(active)
        active = -1
        held = -1
        invalidate()
        onChanged?.invoke()
    }

    /** Seed a small quad for a new zone and activate it. */
    fun newZone(): Boolean {
        // Returns false without touching anything once MAX_ZONES zones exist.
        if (zones.size >= ZoneDocument.MAX_ZONES) return false
        // The offset steps through 0, 0.03, 0.06 and 0.09, then repeats every four zones. With 5
        // zones, o is 0.03 and the quad spans (0.33, 0.38) to (0.73, 0.73).
        val o = (zones.size % 4) * 0.03f
        zones.add(ZonePolygon(points = mutableListOf(
                ZonePoint(0.30f + o, 0.35f + o), ZonePoint(0.70f + o, 0.35f + o),
                ZonePoint(0.70f + o, 0.70f + o), ZonePoint(0.30f + o, 0.70f + o))))
        // The new zone becomes selected, but only onChanged fires, not onSelection.
        active = zones.lastIndex
        held = -1
        invalidate()
        onChanged?.invoke()
        return true
    }

    var onChanged: (() -> Unit)? = null

    /**
     * matrix maps bitmap pixels to view pixels and carries all zoom and pan. inverse is scratch
     * space, refilled by matrix.invert before each screen-to-image mapping.
     */
    private val matrix = Matrix()
    private val inverse = Matrix()
    /**
     * While fitted is false, the next onDraw reruns fit. minScale is the fit scale and serves as
     * the lower zoom bound.
     */
    private var fitted = false
    private var minScale = 1f
    /**
     * dragging is the corner index picked at ACTION_DOWN, or -1. dragged records that a scroll
     * actually moved it, so a press on a corner without moving is not reported as an edit.
     */
    private var dragging = -1
    private var dragged = false

    /**
     * Sizes are dp values scaled to pixels. Corner hit tests reach 26dp, wider than the 9dp drawn
     * handle, and midpoint taps reach 18dp.
     */
    private val density = resources.displayMetrics.density
    private val handleRadius = 9f * density
    private val heldRadius = 11f * density
    private val hitRadius = 26f * density
    private val midpointHit = 18f * density
    private val accent = ContextCompat.getColor(context, R.color.accent)

    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val dimPaint = Paint().apply { color = 0x99000000.toInt() }
    /**
     * CLEAR erases pixels in the current layer, and onDraw uses it to cut the zones out of the dim
     * overlay.
     */
    private val clearPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Keeps the accent's RGB and replaces its alpha with 0x2E.
        style = Paint.Style.FILL; color = (accent and 0x00FFFFFF) or 0x2E000000
    }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = accent; strokeJoin = Paint.Join.ROUND
    }
    /** Dashed: an incomplete outline is not a clean region yet. */
    private val openPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = accent; strokeWidth = 2.5f * density
        pathEffect = DashPathEffect(floatArrayOf(10f * density, 8f * density), 0f)
    }
    private val handleFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent }
    private val heldFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF5B33C.toInt() }
    private val midpointFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.dark_background)
    }
    private val midpointStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = ContextCompat.getColor(context, R.color.accent_behind)
        strokeWidth = 1.8f * density
        pathEffect = DashPathEffect(floatArrayOf(2.5f * density, 2.5f * density), 0f)
    }
    private val badgeRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 1.6f * density
    }
    private val handleStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = Color.WHITE; strokeWidth = 2f * density
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textSize = 14f * density; textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }
    private val labelBack = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xAA000000.toInt() }
    private val placeholder = ContextCompat.getColor(context, R.color.dark_section)

    private val scaleDetector = ScaleGestureDetector(context,
            object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                override fun onScale(d: ScaleGestureDetector): Boolean {
                    val current = currentScale()
                    // The result is capped between the fit scale and eight times it, and the
                    // matrix gets the ratio target/current about the pinch focus. At current 2
                    // with minScale 1, a factor of 5 asks for 10, which clamps to 8, so postScale
                    // uses 4.
                    val target = (current * d.scaleFactor).coerceIn(minScale, minScale * 8f)
                    val factor = target / current
                    matrix.postScale(factor, factor, d.focusX, d.focusY)
                    // Re-clamping after the scale closes any gap a zoom-out opened at an edge.
                    clamp()
                    invalidate()
                    return true
                }
            })

    private val gestures = GestureDetector(context,
            object : GestureDetector.SimpleOnGestureListener() {
                // Returning true from onDown lets the detector go on to report scrolls and taps
                // for this gesture.
                override fun onDown(e: MotionEvent) = true

                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    tap(e.x, e.y)
                    return true
                }

                override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
                    // dx and dy are the distance moved since the last call, so a pan applies their
                    // negation. While a corner is dragged, the image stays still.
                    if (dragging >= 0) moveVertex(e2.x, e2.y)
                    else {
                        matrix.postTranslate(-dx, -dy)
                        clamp()
                        invalidate()
                    }
                    return true
                }
            })

    init {
        contentDescription = "Box photo; tap a zone to work its outline"
        // Silhouette strokes: quiet enough not to fight the box image.
    }

    private val personOutline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = Color.WHITE; strokeWidth = 1.2f * density
    }
    private val personFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    /** Dashed outline for a place not used yet. */
    private val personPending = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = Color.WHITE; strokeWidth = 1.2f * density
        pathEffect = DashPathEffect(floatArrayOf(4f * density, 3f * density), 0f)
    }

    private fun currentScale(): Float {
        val v = FloatArray(9)
        matrix.getValues(v)
        // MSCALE_X is the whole zoom, because only uniform scales and translations are ever
        // applied to the matrix.
        return v[Matrix.MSCALE_X]
    }

    /**
     * Discards zoom and pan, then scales the photo to the largest size that fits whole and centers
     * it. A 2000x1000 photo in a 1000x800 view gets scale min(0.5, 0.8) = 0.5 and moves down (800
     * - 500) / 2 = 150. Without a photo or a size, it returns with fitted still false, so a later
     * draw tries again.
     */
    private fun fit() {
        val bmp = photo ?: return
        if (width == 0 || height == 0) return
        minScale = min(width.toFloat() / bmp.width, height.toFloat() / bmp.height)
        matrix.reset()
        matrix.postScale(minScale, minScale)
        matrix.postTranslate(
                (width - bmp.width * minScale) / 2f,
                (height - bmp.height * minScale) / 2f)
        fitted = true
    }

    /**
     * Each axis is handled on its own. An image no larger than the view is centered, and a larger
     * one has any gap at an edge closed. A 1200-wide image at left = 50 in a 1000-wide view moves
     * by -50.
     */
    private fun clamp() {
        val bmp = photo ?: return
        val r = imageRect(bmp)
        val dx = when {
            r.width() <= width -> (width - r.width()) / 2f - r.left
            r.left > 0 -> -r.left
            r.right < width -> width - r.right
            else -> 0f
        }
        val dy = when {
            r.height() <= height -> (height - r.height()) / 2f - r.top
            r.top > 0 -> -r.top
            r.bottom < height -> height - r.bottom
            else -> 0f
        }
        matrix.postTranslate(dx, dy)
    }

    /**
     * Bounds of the whole photo in view pixels under the current matrix.
     */
    private fun imageRect(bmp: Bitmap): RectF {
        val r = RectF(0f, 0f, bmp.width.toFloat(), bmp.height.toFloat())
        matrix.mapRect(r)
        return r
    }

    private fun toScreen(p: ZonePoint, bmp: Bitmap): FloatArray {
        // Fractions times the bitmap size give bitmap pixels, which the matrix then maps to the
        // view.
        val pts = floatArrayOf(p.x * bmp.width, p.y * bmp.height)
        matrix.mapPoints(pts)
        return pts
    }

    /**
     * Taps up to 3% outside the photo are pinned to its edge, and taps farther out give null,
     * which makes tap ignore them. So nx = 1.02 becomes 1, while nx = 1.05 gives null.
     */
    private fun toImage(sx: Float, sy: Float): ZonePoint? {
        val bmp = photo ?: return null
        matrix.invert(inverse)
        val pts = floatArrayOf(sx, sy)
        inverse.mapPoints(pts)
        val nx = pts[0] / bmp.width
        val ny = pts[1] / bmp.height
        if (nx < -0.03f || nx > 1.03f || ny < -0.03f || ny > 1.03f) return null
        return ZonePoint(nx.coerceIn(0f, 1f), ny.coerceIn(0f, 1f))
    }

    /** The nearest vertex of the selected zone within reach of a tap, or -1. */
    private fun vertexAt(sx: Float, sy: Float): Int {
        val bmp = photo ?: return -1
        val zone = getActiveZone() ?: return -1
        var best = -1
        var bestDist = 0.0
        for (i in zone.points.indices) {
            val pts = toScreen(zone.points[i], bmp)
            val d = pts.dist(sx, sy)
            if (best < 0 || d < bestDist) { best = i; bestDist = d }
        }
        // best stays -1 for a zone without points, and the range check then returns -1.
        return if (best in zone.points.indices && bestDist <= hitRadius) best else -1
    }

    /** The index of the edge whose midpoint is tapped, or -1. A tap there
     * inserts a vertex. */
    private fun edgeAt(sx: Float, sy: Float): Int {
        val bmp = photo ?: return -1
        val zone = getActiveZone() ?: return -1
        if (!zone.isComplete) return -1
        var best = -1
        var bestDist = 0.0
        for (i in zone.points.indices) {
            val pts = toScreen(middleOf(zone, i), bmp)
            val d = pts.dist(sx, sy)
            if (best < 0 || d < bestDist) { best = i; bestDist = d }
        }
        return if (best in zone.points.indices && bestDist <= midpointHit) best else -1
    }

    /**
     * The modulo wraps the last edge back to corner 0, so on a quad edge 3 joins corner 3 and
     * corner 0.
     */
    private fun middleOf(zone: ZonePolygon, n: Int): ZonePoint {
        val a = zone.points[n]
        val b = zone.points[(n + 1) % zone.points.size]
        return ZonePoint((a.x + b.x) / 2f, (a.y + b.y) / 2f)
    }

    /**
     * The receiver holds x at index 0 and y at index 1.
     */
    private fun FloatArray.dist(sx: Float, sy: Float): Double {
        val dx = (this[0] - sx).toDouble()
        val dy = (this[1] - sy).toDouble()
        return Math.hypot(dx, dy)
    }

    /**
     * The scale detector sees every event. The gesture detector is skipped during a pinch, so a
     * pinch neither pans nor drags. Returning false without a photo leaves the touch to other
     * views.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (photo == null) return false
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps the parent from taking over the gesture until the finger lifts or the
                // gesture is cancelled.
                parent?.requestDisallowInterceptTouchEvent(true)
                // The corner under the first finger is fixed for the whole gesture. A second
                // finger sets dragging to -1, so from then on scrolls pan instead of moving the
                // corner.
                dragging = if (editable) vertexAt(event.x, event.y) else -1
                dragged = false
            }
            MotionEvent.ACTION_POINTER_DOWN -> dragging = -1
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // A finished drag changes the zone: tell the caller, once.
                if (dragged) {
                    // After a drag, no corner stays held.
                    held = -1
                    onChanged?.invoke()
                }
                dragging = -1
                dragged = false
                parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
        if (!scaleDetector.isInProgress) gestures.onTouchEvent(event)
        // Fires on every finger lift, including the end of a pan or a drag.
        if (event.actionMasked == MotionEvent.ACTION_UP) performClick()
        return true
    }

    override fun performClick(): Boolean {
        // Returns true whatever the base class reports.
        super.performClick(); return true
    }

    /**
     * The first match wins, in this order: insert a corner at a tapped midpoint, toggle holding a
     * tapped corner, move the held corner to the tap, then select another complete zone under the
     * tap. Taps more than 3% outside the photo are dropped before any of these.
     */
    private fun tap(sx: Float, sy: Float) {
        if (!editable) return
        val p = toImage(sx, sy) ?: return
        val activeZone = getActiveZone()
        if (activeZone != null) {
            val edge = edgeAt(sx, sy)
            // The new corner goes between corners edge and edge+1 and is held at once. On a quad,
            // tapping edge 3 inserts at index 4, between corner 3 and corner 0. At MAX_POINTS, the
            // tap falls through to the corner check.
            if (edge >= 0 && activeZone.points.size < ZoneDocument.MAX_POINTS) {
                activeZone.points.add(edge + 1, middleOf(activeZone, edge))
                held = edge + 1
                invalidate()
                onChanged?.invoke()
                return
            }
            val i = vertexAt(sx, sy)
            if (i >= 0) {
                // Tapping the held corner again releases it.
                held = if (held == i) -1 else i
                invalidate()
                onSelection?.invoke()
                return
            }
            // While a corner is held, a tap elsewhere on the photo moves it there and returns. So
            // no other zone can be selected until it is placed or released.
            if (held in activeZone.points.indices) {
                activeZone.points[held] = p
                held = -1
                invalidate()
                onChanged?.invoke()
                return
            }
        }
        // Otherwise a tap inside another complete zone selects it.
        val under = zones.indices.firstOrNull { i ->
            i != active && zones[i].isComplete && ZoneDocument.contains(zones[i].points, p)
        }
        // The active zone is skipped, and with overlapping zones the lowest index wins.
        if (under != null) {
            active = under
            held = -1
            invalidate()
            onSelection?.invoke()
        }
    }

    /**
     * Unlike toImage, there is no 3% cutoff here: a finger off the photo pins the corner to the
     * nearest edge. onChanged waits for the finger to lift.
     */
    private fun moveVertex(sx: Float, sy: Float) {
        val z = getActiveZone() ?: return
        val bmp = photo ?: return
        matrix.invert(inverse)
        val pts = floatArrayOf(sx, sy)
        inverse.mapPoints(pts)
        z.points[dragging] = ZonePoint(
                (pts[0] / bmp.width).coerceIn(0f, 1f),
                (pts[1] / bmp.height).coerceIn(0f, 1f))
        dragged = true
        invalidate()
    }

    /**
     * Width is whatever the parent offers. A non-exact height follows the photo's aspect ratio, or
     * 3:4 of the width without a photo. Width 1080 with a 4000x3000 photo gives 810.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = when (MeasureSpec.getMode(heightMeasureSpec)) {
            MeasureSpec.EXACTLY -> MeasureSpec.getSize(heightMeasureSpec)
            else -> {
                val bmp = photo
                if (bmp != null) (w * (bmp.height.toFloat() / bmp.width)).toInt()
                else (w * 0.75f).toInt()
            }
        }
        setMeasuredDimension(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bmp = photo
        if (bmp == null) {
            canvas.drawColor(placeholder)
            return
        }
        if (!fitted) fit()
        canvas.drawBitmap(bmp, matrix, bitmapPaint)

        val filled = zones.filter { it.isComplete }
        if (filled.isNotEmpty()) {
            // The dim rectangle and the cut-outs go to their own layer, so CLEAR erases only the
            // dim and not the photo below it.
            val save = canvas.saveLayer(null, null)
            canvas.drawRect(imageRect(bmp), dimPaint)
            for (z in filled) canvas.drawPath(path(z, bmp), clearPaint)
            canvas.restoreToCount(save)
        }

        // Complete zones get a fill and a solid stroke, and other zones a dashed one. The active
        // zone also gets midpoint markers and corner handles, with the held corner larger and in
        // its own color.
        for ((zi, z) in zones.withIndex()) {
            if (z.points.isEmpty()) continue
            val outline = path(z, bmp)
            if (z.isComplete) {
                canvas.drawPath(outline, fillPaint)
                // strokePaint is shared, so its width is set again for every zone.
                strokePaint.strokeWidth = (if (zi == active) 3.5f else 2f) * density
                canvas.drawPath(outline, strokePaint)
            } else {
                canvas.drawPath(outline, openPaint)
            }
            if (zi == active) {
                if (z.isComplete) {
                    for (n in z.points.indices) {
                        val pts = toScreen(middleOf(z, n), bmp)
                        val r = 6f * density
                        canvas.drawCircle(pts[0], pts[1], r, midpointFill)
                        canvas.drawCircle(pts[0], pts[1], r, midpointStroke)
                    }
                }
                for ((i, p) in z.points.withIndex()) {
                    val pts = toScreen(p, bmp)
                    val r = if (i == held) heldRadius else handleRadius
                    canvas.drawCircle(pts[0], pts[1], r, if (i == held) heldFill else handleFill)
                    canvas.drawCircle(pts[0], pts[1], r, handleStroke)
                }
            }
            if (z.isComplete) {
                // The badge sits at the mean of the corners, not the area centroid. Corners (0.3,
                // 0.35), (0.7, 0.35), (0.7, 0.7) and (0.3, 0.7) give (0.5, 0.525). It shows the
                // zone's 1-based position in the list.
                val cx = z.points.map { it.x }.average().toFloat()
                val cy = z.points.map { it.y }.average().toFloat()
                val pts = toScreen(ZonePoint(cx, cy), bmp)
                // Badges of zones that are not active keep the accent's RGB with alpha 0x99.
                badgeRing.color = if (zi == active) accent else (accent and 0x00FFFFFF) or 0x99000000.toInt()
                val r = 12f * density
                canvas.drawCircle(pts[0], pts[1], r, labelBack)
                canvas.drawCircle(pts[0], pts[1], r, badgeRing)
                // Adding a third of the text size moves the baseline down, so the digits sit near
                // the circle's center.
                canvas.drawText((zi + 1).toString(), pts[0], pts[1] + labelPaint.textSize / 3, labelPaint)
            }
        }

        // The learned places, drawn on top as silhouettes.
        learned?.places?.forEach { drawPerson(canvas, bmp, it) }
    }

    /**
     * Foot and height are image fractions, and the figure's proportions follow the on-screen
     * height h. The head radius is 0.11h, and the body is 0.28h wide, running from 2.1 head radii
     * below the top down to the foot. With h = 100 px, the head radius is 11 and the body starts
     * 23.1 px below the top.
     */
    private fun drawPerson(canvas: Canvas, bmp: Bitmap, p: LearnedDepth.Place) {
        val foot = toScreen(ZonePoint(p.footX, p.footY), bmp)
        val head = toScreen(ZonePoint(p.footX, p.footY - p.height), bmp)
        val h = foot[1] - head[1]
        if (h < 4f * density) return  // too small to see distinctly
        val rHead = h * 0.11f
        val body = RectF(
                foot[0] - h * 0.14f, head[1] + rHead * 2.1f,
                foot[0] + h * 0.14f, foot[1])
        // Used places are filled with their detail level's color and outlined solid. Others get
        // only a dashed outline.
        val paintWith = if (p.used) personOutline else personPending
        if (p.used) {
            personFill.color = DETAIL_COLORS.getValue(LearnedDepth.detail(p.input))
            canvas.drawCircle(foot[0], head[1] + rHead, rHead, personFill)
            canvas.drawRoundRect(body, h * 0.12f, h * 0.12f, personFill)
        }
        canvas.drawCircle(foot[0], head[1] + rHead, rHead, paintWith)
        canvas.drawRoundRect(body, h * 0.12f, h * 0.12f, paintWith)
    }


    private fun path(z: ZonePolygon, bmp: Bitmap): Path {
        val p = Path()
        for ((i, pt) in z.points.withIndex()) {
            val s = toScreen(pt, bmp)
            if (i == 0) p.moveTo(s[0], s[1]) else p.lineTo(s[0], s[1])
        }
        // Only complete zones are closed, so an open outline shows no edge from the last corner
        // back to the first.
        if (z.isComplete) p.close()
        return p
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The next draw refits, which discards any zoom and pan.
        fitted = false
    }

    companion object {
        /** Appends one colored word of the silhouette legend. */
        private fun legendColored(builder: SpannableStringBuilder, word: String, detail: LearnedDepth.Detail) {
            // The span covers just the appended word. Its color is forced opaque, so the legend
            // text drops the silhouettes' 0xCC alpha.
            val start = builder.length
            builder.append(word)
            builder.setSpan(
                    ForegroundColorSpan(DETAIL_COLORS.getValue(detail) or 0xFF000000.toInt()),
                    start, builder.length, 0)
        }

        /** The silhouette fill per detail level, also used in the legend. */
        val DETAIL_COLORS: Map<LearnedDepth.Detail, Int> = mapOf(
                LearnedDepth.Detail.LIGHT to 0xCC4CAF50.toInt(),
                LearnedDepth.Detail.STANDARD to 0xCC42A5F5.toInt(),
                LearnedDepth.Detail.DETAILED to 0xCCFF9800.toInt())

        /** What the silhouette colors mean. */
        fun legend(map: LearnedDepth): CharSequence {
            // The colored words follow the same three levels as DETAIL_COLORS, each followed by
            // its level name.
            val text = SpannableStringBuilder(
                    "Silhouettes: a person as the box learned it, from ${map.people} people. ")
            legendColored(text, "Green", LearnedDepth.Detail.LIGHT)
            text.append(" light analysis · ")
            legendColored(text, "blue", LearnedDepth.Detail.STANDARD)
            text.append(" standard · ")
            legendColored(text, "orange", LearnedDepth.Detail.DETAILED)
            text.append(" detailed. Dashed: not used yet. Elsewhere: nothing learned, full detail.")
            return text
        }
    }
}
