/*
 * Plays a looping, silent video behind a screen. start registers a layout listener and a surface
 * listener. When a surface arrives, a Surface is made and a MediaPlayer opened, which starts and
 * fades the video in over the poster once prepared. The view's size and the video size reported by
 * the player both feed applyCenterCrop, which waits until both are known. A player error brings
 * the poster back. When the surface is destroyed, player and Surface are released, so a later
 * surface opens a fresh player.
 */
package com.elsavik.link.ui

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import android.view.View
import com.elsavik.link.util.AppLog
import kotlin.math.max

/**
 * Loops a muted raw video resource on a TextureView, center-cropped to the view.
 *
 * Playback is best-effort: a background that cannot load leaves the poster visible.
 */
class VideoBackground(
    private val context: Context,
    private val textureView: TextureView,
    private val rawResId: Int,
    // Faded out when the video starts, shown again if the video fails.
    private val poster: View?
) {
    private var player: MediaPlayer? = null
    private var surface: Surface? = null
    /**
     * Zero until the player reports the video size. applyCenterCrop does nothing while either is
     * zero.
     */
    private var videoWidth = 0
    private var videoHeight = 0

    /**
     * Only registers listeners. Playback begins later, when the surface texture becomes available.
     */
    fun start() {
        // The TextureView's size is only known once it is laid out.
        textureView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> applyCenterCrop() }

        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
                surface = Surface(st)
                open()
            }

            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) {
                applyCenterCrop()
            }

            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                release()
                // Returning true lets the TextureView release the SurfaceTexture itself, after
                // release has dropped the player and the Surface built on it.
                return true
            }

            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
        }
    }

    /** Restarts playback if a player exists and is not playing. */
    fun resume() {
        // Does nothing before the player exists or after release.
        player?.takeIf { !it.isPlaying }?.start()
    }

    fun pause() {
        try {
            // isPlaying throws on a released or failed player, hence the catch.
            player?.takeIf { it.isPlaying }?.pause()
        } catch (_: IllegalStateException) {
            AppLog.w("UI", "background video pause on a dead player")
        }
    }

    fun release() {
        try {
            player?.release()
        } catch (e: Exception) {
            AppLog.w("UI", "background video release failed: ${e.javaClass.simpleName}")
        }
        // Cleared even when release threw, so later resume and pause calls do nothing.
        player = null
        surface?.release()
        surface = null
    }

    private fun open() {
        // If the raw resource cannot be opened, no player is created and the poster stays.
        val fd = try {
            context.resources.openRawResourceFd(rawResId)
        } catch (e: Exception) {
            AppLog.w("UI", "background video missing: ${e.javaClass.simpleName}")
            return
        }

        try {
            val mp = MediaPlayer()
            // Offset and length select this resource's bytes within the shared descriptor.
            mp.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
            mp.setSurface(surface)
            mp.isLooping = true
            mp.setVolume(0f, 0f)

            mp.setOnVideoSizeChangedListener { _, w, h ->
                videoWidth = w
                videoHeight = h
                applyCenterCrop()
            }

            mp.setOnErrorListener { _, what, extra ->
                AppLog.w("UI", "background video error what=$what extra=$extra — poster kept")
                // Returning true marks the error as handled, so no completion callback follows it.
                revealPoster()
                true
            }

            mp.setOnPreparedListener {
                it.start()
                fadeInVideo()
            }
            // Preparation runs without blocking. Start and fade-in happen in the prepared
            // listener.
            mp.prepareAsync()
            player = mp
        } catch (e: Exception) {
            // The screen keeps its poster
            AppLog.w("UI", "background video failed to open: ${e.javaClass.simpleName}: ${e.message}")
            release()
        } finally {
            try {
                // The player no longer needs the descriptor after setDataSource, so it is closed
                // on every path. Close errors are ignored.
                fd.close()
            } catch (_: Exception) {
            }
        }
    }

    private fun fadeInVideo() {
        // Cross-fade: the video goes to full alpha and the poster to zero over the same 400 ms.
        textureView.animate().alpha(1f).setDuration(400).start()
        poster?.animate()?.alpha(0f)?.setDuration(400)?.start()
    }

    /** Hides the video and shows the poster in its place. */
    private fun revealPoster() {
        textureView.alpha = 0f
        poster?.alpha = 1f
    }

    private fun applyCenterCrop() {
        val viewW = textureView.width.toFloat()
        val viewH = textureView.height.toFloat()
        // Returns early until the view is laid out and the video size is known. Whichever of the
        // two arrives last applies the crop.
        if (viewW <= 0f || viewH <= 0f || videoWidth <= 0 || videoHeight <= 0) return

        // The larger ratio makes the video cover the view on both axes, cropping the overflow.
        // Example: a 1920x1080 video in a 1080x1920 view gives max(0.5625, 1.778) = 1.778, so the
        // video becomes 3413x1920.
        val scale = max(viewW / videoWidth, viewH / videoHeight)
        val scaledW = videoWidth * scale
        val scaledH = videoHeight * scale

        textureView.setTransform(
            Matrix().apply {
                // The TextureView already stretches the video to the view, so the scale is
                // relative to the view's size: 3413/1080 ≈ 3.16 wide and 1920/1920 = 1 high.
                setScale(scaledW / viewW, scaledH / viewH)
                // Centres the overflow. (1080 − 3413) / 2 ≈ −1167 shifts the video left by half
                // the excess.
                postTranslate((viewW - scaledW) / 2f, (viewH - scaledH) / 2f)
            }
        )
    }
}
