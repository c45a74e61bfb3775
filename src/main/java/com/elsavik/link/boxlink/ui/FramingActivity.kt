/*
 * Runs the live view of the box's camera while the screen is started. Each pass of the loop
 * fetches a frame, decodes it, turns it upright and analyses it off the main thread, then writes
 * the image and readouts. The zoom is a view scale that also narrows the region the analysis
 * measures. A reference capture runs in its own coroutine alongside the loop, and the two share
 * the capture flags so a frame does not overwrite the capture status.
 */
package com.elsavik.link.boxlink.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.elsavik.link.R
import com.elsavik.link.boxlink.BoxApi
import com.elsavik.link.boxlink.BoxSession
import com.elsavik.link.config.FramingAnalysis
import com.elsavik.link.databinding.ActivityFramingBinding
import com.elsavik.link.ui.SecureActivity
import com.elsavik.link.util.AppLog
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Live framing of the connected box's camera: its frames one after another under the framing
 * overlay, with the sharpness, exposure and level readouts, a digital zoom onto the centre
 * (which the readouts then measure) and the capture of the reference photo. The live view runs
 * while the screen is started.
 */
class FramingActivity : SecureActivity() {

    private lateinit var binding: ActivityFramingBinding
    private lateinit var api: BoxApi

    /** The digital zoom: the centre 1/zoom of the frame is shown and measured. */
    private var zoom = 1
    /**
     * Set for as long as a capture request is in flight. It blocks a second capture and stops show
     * from putting the box name back in the status line.
     */
    private var capturing = false
    /**
     * Once a capture has succeeded or failed, its outcome stays in the status line. Nothing here
     * clears this flag, so later frames stop writing the box name.
     */
    private var captureOutcomeShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a session there is no camera to show.
        api = BoxSession.api ?: return finish()
        binding = ActivityFramingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = getString(R.string.framing_title)

        binding.btnCloseFraming.setOnClickListener { finish() }
        // Zoom doubles or halves, giving the steps 1, 2 and 4. Halving 1 gives 0, which setZoom
        // clamps back to 1.
        binding.btnZoomIn.setOnClickListener { setZoom(zoom * 2) }
        binding.btnZoomOut.setOnClickListener { setZoom(zoom / 2) }
        binding.btnCaptureRef.setOnClickListener { capture() }
        // Sets the scale, the label and both button states before the first frame arrives.
        setZoom(1)

        // repeatOnLifecycle cancels the block when the screen stops and runs it again from the
        // start when the screen starts. Each return therefore calls framingStart again.
        lifecycleScope.launch {
            // Stopped with the screen, started again when it comes back.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                try {
                    withContext(Dispatchers.IO) { api.framingStart() }
                    while (true) {
                        val frame = withContext(Dispatchers.IO) { api.framingFrame() }
                        // A null frame is skipped, so the previous image and readouts stay on
                        // screen, but the pause still follows.
                        if (frame != null) show(frame)
                        // The pause comes after the frame is fetched and shown. The period between
                        // frames is therefore the fetch and decode time plus 250 ms.
                        delay(FRAME_INTERVAL_MS)
                    }
                } catch (c: CancellationException) {
                    throw c
                } catch (e: Exception) {
                    AppLog.w(LOG, "live view ended: ${e.javaClass.simpleName}: ${e.message}")
                    binding.tvFramingStatus.text = e.message ?: e.javaClass.simpleName
                } finally {
                    // The box stops streaming even when the screen leaves mid-request.
                    withContext(NonCancellable + Dispatchers.IO) { runCatching { api.framingStop() } }
                }
            }
        }
    }

    private fun setZoom(value: Int) {
        zoom = value.coerceIn(1, MAX_ZOOM)
        // The scale acts on the view itself around its pivot. At zoom 2 only the middle half of
        // the frame stays in view.
        binding.frameView.scaleX = zoom.toFloat()
        binding.frameView.scaleY = zoom.toFloat()
        binding.tvZoom.text = getString(R.string.framing_zoom, zoom)
        binding.btnZoomOut.isEnabled = zoom > 1
        binding.btnZoomIn.isEnabled = zoom < MAX_ZOOM
    }

    /** One frame on screen with its readouts. */
    private suspend fun show(frame: BoxApi.Frame) {
        if (!capturing && !captureOutcomeShown) binding.tvFramingStatus.text = BoxSession.boxName
        // Level only when both roll and pitch are within the tolerance. A roll within it does not
        // make up for a pitch outside it.
        val level = abs(frame.rollDeg) <= FramingAnalysis.LEVEL_TOLERANCE_DEG &&
            abs(frame.pitchDeg) <= FramingAnalysis.LEVEL_TOLERANCE_DEG
        binding.tvLevel.text = getString(
            R.string.framing_level, frame.rollDeg, frame.pitchDeg,
            getString(if (level) R.string.framing_level_ok else R.string.framing_level_off),
        )
        binding.overlay.setAttitude(frame.pitchDeg, frame.rollDeg)

        // For example, zoom 4 gives 0.25, so the analysis measures the same centre quarter the
        // screen shows.
        val region = 1f / zoom
        // Returns null when the JPEG cannot be decoded. The frame is then dropped after its level
        // readout has already been written.
        val decoded = withContext(Dispatchers.Default) {
            val bitmap = BitmapFactory.decodeByteArray(frame.jpeg, 0, frame.jpeg.size) ?: return@withContext null
            // The frame is turned upright before it is shown and measured.
            val upright = if (frame.rotationDeg % 360 == 0) bitmap else Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.width, bitmap.height,
                Matrix().apply { postRotate(frame.rotationDeg.toFloat()) }, true,
            )
            upright to FramingAnalysis.analyse(upright, frame.pitchDeg, frame.rollDeg, region)
        } ?: return
        val (bitmap, reading) = decoded
        binding.frameView.setImageBitmap(bitmap)
        // The overlay gets the upright size, so a frame turned by 90° reports its width and height
        // swapped.
        binding.overlay.setFrameSize(bitmap.width, bitmap.height)
        binding.barSharpness.progress = reading.sharpness
        binding.tvSharpness.text = getString(R.string.framing_sharpness, reading.sharpness, getString(
            when (reading.focusVerdict) {
                FramingAnalysis.Verdict.GOOD -> R.string.framing_focus_good
                FramingAnalysis.Verdict.FAIR -> R.string.framing_focus_fair
                FramingAnalysis.Verdict.POOR -> R.string.framing_focus_poor
            },
        ))
        binding.tvExposure.text = getString(R.string.framing_exposure, getString(
            when (reading.exposureVerdict) {
                FramingAnalysis.Verdict.GOOD -> R.string.framing_exposure_good
                FramingAnalysis.Verdict.FAIR -> R.string.framing_exposure_fair
                FramingAnalysis.Verdict.POOR -> R.string.framing_exposure_poor
            },
        ))
    }

    /** Takes the reference photo; the box blocks up to 45 s while it does. */
    private fun capture() {
        if (capturing) return
        capturing = true
        binding.btnCaptureRef.isEnabled = false
        binding.tvFramingStatus.setText(R.string.framing_capturing)
        // Runs alongside the live loop, which keeps requesting frames while the box blocks on the
        // capture.
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { api.framingCapture() }
                binding.tvFramingStatus.setText(R.string.framing_captured)
                captureOutcomeShown = true
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                AppLog.w(LOG, "reference capture failed: ${e.message}")
                binding.tvFramingStatus.text = getString(R.string.framing_capture_failed, e.message ?: e.javaClass.simpleName)
                captureOutcomeShown = true
            } finally {
                // Cleared on success, failure or cancellation alike, so the button never stays
                // disabled.
                capturing = false
                binding.btnCaptureRef.isEnabled = true
            }
        }
    }

    private companion object {
        const val LOG = "Framing"
        /**
         * The pause between one frame being shown and the next request.
         */
        const val FRAME_INTERVAL_MS = 250L
        /**
         * The highest zoom. Doubling from 1 reaches it in two steps.
         */
        const val MAX_ZOOM = 4
    }
}
