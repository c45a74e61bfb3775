package com.elsavik.link.motion

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Shader
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import android.opengl.Matrix
import android.util.AttributeSet
import android.view.MotionEvent
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A [SceneModel.Scene] drawn in 3D: the floor mesh wearing the photo, the grid, zone and mark
 * outlines, the figures and the objects. The view starts where the box's camera stands and a
 * drag turns it around the scene's centre. The labels of the placed objects are projected to
 * screen points after each frame and handed to [setOnLabels].
 *
 * The host calls [onResume] and [onPause] with its own. Until a GL context draws (where there is
 * none, as under Robolectric), the view draws the scene on its own canvas instead.
 */
class SceneView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : GLSurfaceView(context, attrs) {

    private var onLabels: ((List<SceneLabelsView.Placed>) -> Unit)? = null

    /** The scene and photo handed to [show], picked up by the GL thread on its next frame. */
    @Volatile private var pending: Pair<SceneModel.Scene, Bitmap>? = null

    /** The eye around the scene's centre: its azimuth and elevation (radians) and distance. */
    @Volatile private var azimuth = 0.0
    @Volatile private var elevation = 0.0
    @Volatile private var distance = 1.0

    private var lastX = 0f
    private var lastY = 0f

    private val renderer = SceneRenderer()

    /** Whether a GL context came up; until then [onDraw] draws the scene. */
    @Volatile private var glDrawing = false

    init {
        setEGLContextClientVersion(2)
        setRenderer(renderer)
        renderMode = RENDERMODE_WHEN_DIRTY
        setWillNotDraw(false)
    }

    /** Receives the object labels, on the main thread, each time they move on screen. */
    fun setOnLabels(listener: (List<SceneLabelsView.Placed>) -> Unit) {
        onLabels = listener
    }

    /** Shows [scene] wearing [photo], seen from the box's camera. */
    fun show(scene: SceneModel.Scene, photo: Bitmap) {
        // The eye starts at the camera (the GL origin), so its offset from the centre is -target.
        val t = scene.target
        distance = sqrt(t[0] * t[0] + t[1] * t[1] + t[2] * t[2]).coerceAtLeast(1.0)
        azimuth = atan2(-t[0], -t[2])
        elevation = asin((-t[1] / distance).coerceIn(-1.0, 1.0)).coerceIn(MIN_ELEVATION, MAX_ELEVATION)
        synchronized(this) { pending = scene to photo }
        requestRender()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Without GL the scene is never picked up from pending, which holds the last one shown.
        if (!glDrawing) pending?.let { (scene, photo) -> renderer.drawOn(canvas, scene, photo) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { lastX = event.x; lastY = event.y }
            MotionEvent.ACTION_MOVE -> {
                // A drag across the whole width turns half a turn; across the height, a quarter.
                azimuth -= (event.x - lastX) / width.coerceAtLeast(1) * PI
                elevation = (elevation + (event.y - lastY) / height.coerceAtLeast(1) * PI / 2)
                    .coerceIn(MIN_ELEVATION, MAX_ELEVATION)
                lastX = event.x; lastY = event.y
                requestRender()
                invalidate()
            }
            MotionEvent.ACTION_UP -> performClick()
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    private inner class SceneRenderer : Renderer {
        private var textured = 0
        private var coloured = 0
        private var texture = 0
        private var scene: SceneModel.Scene? = null
        private var photo: Bitmap? = null
        private var mesh: FloatBuffer? = null
        private var meshIndices: ShortBuffer? = null
        private var lines: FloatBuffer? = null
        private var figures: FloatBuffer? = null
        private var objects: FloatBuffer? = null
        private var viewWidth = 1
        private var viewHeight = 1
        private val view = FloatArray(16)
        private val projection = FloatArray(16)
        private val mvp = FloatArray(16)

        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
            glDrawing = true
            // A scene drawn on the canvas before would lie over the GL surface.
            post { invalidate() }
            textured = program(TEXTURED_VERTEX, TEXTURED_FRAGMENT)
            coloured = program(COLOURED_VERTEX, COLOURED_FRAGMENT)
            texture = IntArray(1).also { GLES20.glGenTextures(1, it, 0) }[0]
            GLES20.glClearColor(0.05f, 0.05f, 0.07f, 1f)
            // A new context (after a pause) lost the texture: the last scene is uploaded again.
            val last = scene
            val lastPhoto = photo
            synchronized(this@SceneView) { if (pending == null && last != null && lastPhoto != null) pending = last to lastPhoto }
        }

        override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
            viewWidth = width.coerceAtLeast(1)
            viewHeight = height.coerceAtLeast(1)
            GLES20.glViewport(0, 0, width, height)
        }

        override fun onDrawFrame(gl: GL10?) {
            synchronized(this@SceneView) { pending.also { pending = null } }?.let { (next, bitmap) ->
                upload(next, bitmap)
            }
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
            val current = scene ?: return
            camera(current)

            GLES20.glEnable(GLES20.GL_DEPTH_TEST)
            GLES20.glDisable(GLES20.GL_BLEND)
            drawMesh()
            GLES20.glEnable(GLES20.GL_BLEND)
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            drawColoured(lines, GLES20.GL_LINES)
            // The translucent panels do not hide what stands behind them.
            GLES20.glDepthMask(false)
            drawColoured(figures, GLES20.GL_TRIANGLES)
            drawColoured(objects, GLES20.GL_TRIANGLES)
            GLES20.glDepthMask(true)
            placeLabels(current)
        }

        private fun placeLabels(current: SceneModel.Scene) {
            val placed = current.labels.map { SceneLabelsView.Placed(project(it.x, it.y, it.z), it.text, it.mark) }
            onLabels?.let { listener -> post { listener(placed) } }
        }

        /**
         * The frame drawn on [canvas] without GL: the mesh wearing [bitmap], then the lines, figures
         * and objects; what lies behind the eye is left out, and nothing hides anything.
         */
        fun drawOn(canvas: Canvas, current: SceneModel.Scene, bitmap: Bitmap) {
            viewWidth = width.coerceAtLeast(1)
            viewHeight = height.coerceAtLeast(1)
            camera(current)
            canvas.drawColor(Color.rgb(13, 13, 18))
            val mesh = current.mesh.vertices
            val at = arrayOfNulls<PointF>(mesh.size / 5)
            val points = FloatArray(at.size * 2)
            val uv = FloatArray(at.size * 2)
            for (i in at.indices) {
                at[i] = screen(mesh[i * 5], mesh[i * 5 + 1], mesh[i * 5 + 2])?.also { points[i * 2] = it.x; points[i * 2 + 1] = it.y }
                uv[i * 2] = mesh[i * 5 + 3] * bitmap.width
                uv[i * 2 + 1] = mesh[i * 5 + 4] * bitmap.height
            }
            val kept = current.mesh.indices.toList().chunked(3).filter { t -> t.all { at[it.toInt()] != null } }.flatten().toShortArray()
            val photoPaint = Paint().apply { shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }
            canvas.drawVertices(Canvas.VertexMode.TRIANGLES, points.size, points, 0, uv, 0, null, 0, kept, 0, kept.size, photoPaint)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 2f }
            for ((buffer, corners) in listOf(current.lines to 2, current.figures to 3, current.objects to 3)) {
                val v = buffer.vertices
                // Seven floats per vertex: position, then RGBA; the colour of a shape's first vertex.
                for (start in v.indices step 7 * corners) {
                    val p = (0 until corners).mapNotNull { screen(v[start + 7 * it], v[start + 7 * it + 1], v[start + 7 * it + 2]) }
                    if (p.size < corners) continue
                    paint.color = Color.argb((v[start + 6] * 255).toInt(), (v[start + 3] * 255).toInt(), (v[start + 4] * 255).toInt(), (v[start + 5] * 255).toInt())
                    if (corners == 2) canvas.drawLine(p[0].x, p[0].y, p[1].x, p[1].y, paint)
                    else canvas.drawPath(Path().apply { moveTo(p[0].x, p[0].y); lineTo(p[1].x, p[1].y); lineTo(p[2].x, p[2].y); close() }, paint)
                }
            }
            placeLabels(current)
        }

        private fun upload(next: SceneModel.Scene, bitmap: Bitmap) {
            scene = next
            photo = bitmap
            mesh = floats(next.mesh.vertices)
            meshIndices = ByteBuffer.allocateDirect(next.mesh.indices.size * 2).order(ByteOrder.nativeOrder())
                .asShortBuffer().put(next.mesh.indices).also { it.position(0) }
            lines = floats(next.lines.vertices)
            figures = floats(next.figures.vertices)
            objects = floats(next.objects.vertices)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        }

        /** The eye on its orbit around the target, with a lens that keeps the photo's width in view. */
        private fun camera(current: SceneModel.Scene) {
            val t = current.target
            val eye = doubleArrayOf(
                t[0] + distance * cos(elevation) * sin(azimuth),
                t[1] + distance * sin(elevation),
                t[2] + distance * cos(elevation) * cos(azimuth),
            )
            Matrix.setLookAtM(view, 0, eye[0].toFloat(), eye[1].toFloat(), eye[2].toFloat(),
                t[0].toFloat(), t[1].toFloat(), t[2].toFloat(), 0f, 1f, 0f)
            val ratio = viewWidth.toFloat() / viewHeight
            // The photo spans 0.5 / focal each side horizontally; a narrower view widens the
            // vertical field so that the whole width still shows.
            val halfTan = max(0.5 / (current.aspect * current.focal), 0.5 / (current.focal * ratio))
            val fovY = Math.toDegrees(2 * atan(halfTan)).toFloat()
            Matrix.perspectiveM(projection, 0, fovY, ratio, NEAR, (current.far * 2 + distance).toFloat())
            Matrix.multiplyMM(mvp, 0, projection, 0, view, 0)
        }

        /** A scene point on screen, in view pixels; null behind the eye or outside the view. */
        private fun project(x: Float, y: Float, z: Float): PointF? =
            screen(x, y, z)?.takeIf { it.x in 0f..viewWidth.toFloat() && it.y in 0f..viewHeight.toFloat() }

        /** A scene point on screen, in view pixels, wherever it falls; null behind the eye. */
        private fun screen(x: Float, y: Float, z: Float): PointF? {
            val clip = FloatArray(4)
            Matrix.multiplyMV(clip, 0, mvp, 0, floatArrayOf(x, y, z, 1f), 0)
            if (clip[3] <= 0f) return null
            return PointF((clip[0] / clip[3] + 1) / 2 * viewWidth, (1 - clip[1] / clip[3]) / 2 * viewHeight)
        }

        private fun drawMesh() {
            val vertices = mesh ?: return
            val indices = meshIndices ?: return
            GLES20.glUseProgram(textured)
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(textured, "uMvp"), 1, false, mvp, 0)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
            GLES20.glUniform1i(GLES20.glGetUniformLocation(textured, "uPhoto"), 0)
            // Five floats per vertex: position, then texture coordinates.
            attribute(textured, "aPos", vertices, 0, 3, 5)
            attribute(textured, "aUv", vertices, 3, 2, 5)
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.capacity(), GLES20.GL_UNSIGNED_SHORT, indices)
        }

        private fun drawColoured(buffer: FloatBuffer?, mode: Int) {
            val vertices = buffer ?: return
            if (vertices.capacity() == 0) return
            GLES20.glUseProgram(coloured)
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(coloured, "uMvp"), 1, false, mvp, 0)
            // Seven floats per vertex: position, then RGBA.
            attribute(coloured, "aPos", vertices, 0, 3, 7)
            attribute(coloured, "aColour", vertices, 3, 4, 7)
            GLES20.glDrawArrays(mode, 0, vertices.capacity() / 7)
        }

        private fun attribute(program: Int, name: String, buffer: FloatBuffer, offset: Int, size: Int, stride: Int) {
            val location = GLES20.glGetAttribLocation(program, name)
            buffer.position(offset)
            GLES20.glEnableVertexAttribArray(location)
            GLES20.glVertexAttribPointer(location, size, GLES20.GL_FLOAT, false, stride * 4, buffer)
        }

        private fun floats(values: FloatArray): FloatBuffer =
            ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer().put(values).also { it.position(0) }

        private fun program(vertex: String, fragment: String): Int {
            val id = GLES20.glCreateProgram()
            GLES20.glAttachShader(id, shader(GLES20.GL_VERTEX_SHADER, vertex))
            GLES20.glAttachShader(id, shader(GLES20.GL_FRAGMENT_SHADER, fragment))
            GLES20.glLinkProgram(id)
            return id
        }

        private fun shader(type: Int, source: String): Int {
            val id = GLES20.glCreateShader(type)
            GLES20.glShaderSource(id, source)
            GLES20.glCompileShader(id)
            return id
        }
    }

    private companion object {
        const val NEAR = 0.1f
        const val MIN_ELEVATION = 0.03
        const val MAX_ELEVATION = 1.5

        const val TEXTURED_VERTEX = """
            uniform mat4 uMvp;
            attribute vec3 aPos;
            attribute vec2 aUv;
            varying vec2 vUv;
            void main() { vUv = aUv; gl_Position = uMvp * vec4(aPos, 1.0); }
        """
        const val TEXTURED_FRAGMENT = """
            precision mediump float;
            uniform sampler2D uPhoto;
            varying vec2 vUv;
            void main() { gl_FragColor = texture2D(uPhoto, vUv); }
        """
        const val COLOURED_VERTEX = """
            uniform mat4 uMvp;
            attribute vec3 aPos;
            attribute vec4 aColour;
            varying vec4 vColour;
            void main() { vColour = aColour; gl_Position = uMvp * vec4(aPos, 1.0); }
        """
        const val COLOURED_FRAGMENT = """
            precision mediump float;
            varying vec4 vColour;
            void main() { gl_FragColor = vColour; }
        """
    }
}
