package com.elsavik.link.config.ui

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.elsavik.link.R
import com.elsavik.link.config.CaptureBuilder
import com.elsavik.link.config.CommandVocabulary
import com.elsavik.link.databinding.SheetCaptureBinding

/**
 * Edits one capture family's settings on [SheetCaptureBinding]: only the fields the family and
 * the exposure mode use are shown, the command is previewed as it is built, and [onSave] gets
 * the new settings once they make a workable capture ([CaptureBuilder.validate]).
 */
class CaptureSettingsSheet(
    private val ctx: Context,
    private val initial: CaptureBuilder,
    private val onSave: (CaptureBuilder) -> Unit,
) {
    private val binding = SheetCaptureBinding.inflate(LayoutInflater.from(ctx))
    private var dialog: AlertDialog? = null

    fun show() {
        val b = initial
        pick(binding.spCamera, CAMERAS, b.camera)
        pick(binding.spSize, listOf(DEFAULT) + CaptureBuilder.SIZES.map { it.first },
            CaptureBuilder.SIZES.firstOrNull { it.second == b.size }?.first ?: b.size)
        pick(binding.spExpo, CommandVocabulary.EXPO_MODES, b.expoMode)
        pick(binding.spEv, EV_STEPS, b.ev?.let { if (it > 0) "+$it" else "$it" } ?: "")
        pick(binding.spIso, ISO_STEPS, b.iso?.toString() ?: "")
        pick(binding.spShutter, SHUTTERS, b.shutter ?: "")
        pick(binding.spWb, CommandVocabulary.WHITE_BALANCE, b.whiteBalance)
        pick(binding.spInterval, INTERVALS, b.interval ?: "")
        pick(binding.spCodec, CommandVocabulary.VIDEO_CODECS, b.codec)
        pick(binding.spPost, CommandVocabulary.POST, b.post)
        binding.inputCount.setText(b.count?.toString() ?: "")
        binding.inputDuration.setText(b.duration ?: "")
        binding.inputFramerate.setText(b.framerate?.toString() ?: "")
        // Watchers go on after the fields are filled, so filling them renders nothing yet.
        listOf<TextView>(binding.spCamera, binding.spSize, binding.spExpo, binding.spEv, binding.spIso,
            binding.spShutter, binding.spWb, binding.spInterval, binding.spCodec, binding.spPost,
            binding.inputCount, binding.inputDuration, binding.inputFramerate).forEach { it.addTextChangedListener(watcher) }

        val family = when (b.family) {
            "burst" -> ctx.getString(R.string.capture_burst)
            "video" -> ctx.getString(R.string.capture_video)
            else -> ctx.getString(R.string.capture_image)
        }
        val d = AlertDialog.Builder(ctx)
            .setTitle(ctx.getString(R.string.capture_settings_title, family))
            .setView(binding.root)
            .setPositiveButton(R.string.capture_apply, null)
            .setNegativeButton(R.string.cancel, null)
            .create()
        // The positive button's listener is replaced once shown, so settings that would not run keep
        // the dialog open with their problems listed.
        d.setOnShowListener {
            d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val built = built()
                if (built.validate().isEmpty()) {
                    onSave(built)
                    d.dismiss()
                } else render()
            }
            render()
        }
        dialog = d
        d.show()
    }

    /** The settings as the fields read now; the fields a family or mode does not use keep nothing. */
    private fun built(): CaptureBuilder {
        val manual = text(binding.spExpo) == "manual"
        val sizeLabel = text(binding.spSize)
        return initial.copy(
            camera = text(binding.spCamera).ifBlank { DEFAULT },
            size = CaptureBuilder.SIZES.firstOrNull { it.first == sizeLabel }?.second ?: sizeLabel.ifBlank { DEFAULT },
            expoMode = text(binding.spExpo).ifBlank { "auto" },
            ev = if (manual) null else text(binding.spEv).toDoubleOrNull(),
            isoMax = if (manual) null else initial.isoMax,
            iso = if (manual) text(binding.spIso).toIntOrNull() else null,
            shutter = if (manual) text(binding.spShutter).ifBlank { null } else null,
            whiteBalance = text(binding.spWb).ifBlank { "auto" },
            count = if (initial.family == "burst") text(binding.inputCount).toIntOrNull() else initial.count,
            interval = if (initial.family == "burst") text(binding.spInterval).ifBlank { null } else initial.interval,
            duration = if (initial.family == "video") text(binding.inputDuration).ifBlank { null } else initial.duration,
            framerate = if (initial.family == "video") text(binding.inputFramerate).toIntOrNull() else initial.framerate,
            codec = text(binding.spCodec).ifBlank { DEFAULT },
            post = text(binding.spPost).ifBlank { "send" },
        )
    }

    /** Shows the fields in use, the command as built and what keeps it from running. */
    private fun render() {
        val b = built()
        val manual = b.expoMode == "manual"
        binding.groupBurst.isVisible = b.family == "burst"
        binding.groupVideo.isVisible = b.family == "video"
        binding.groupManual.isVisible = manual
        binding.tilEv.isVisible = !manual
        // A video always ends with keep, so its post step is not a choice.
        binding.tilPost.isVisible = b.family != "video"
        binding.tvPreview.text = ctx.getString(R.string.capture_preview, b.build())
        val problems = b.validate()
        binding.tvErrors.isVisible = problems.isNotEmpty()
        binding.tvErrors.text = problems.joinToString("\n")
        dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = problems.isEmpty()
    }

    private val watcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) = render()
    }

    /** A drop-down offering [options], showing [current]; false keeps the list unfiltered. */
    private fun pick(view: AutoCompleteTextView, options: List<String>, current: String) {
        view.setAdapter(ArrayAdapter(ctx, android.R.layout.simple_list_item_1, options))
        view.setText(current, false)
    }

    private fun text(view: TextView) = view.text?.toString()?.trim().orEmpty()

    private companion object {
        const val DEFAULT = "default"
        val CAMERAS = listOf(DEFAULT, "0", "1")
        val EV_STEPS = listOf("-2.0", "-1.0", "-0.5", "0.0", "+0.5", "+1.0", "+2.0")
        val ISO_STEPS = listOf("100", "200", "400", "800", "1600", "3200")
        val SHUTTERS = listOf("1/2000", "1/1000", "1/500", "1/250", "1/125", "1/60", "1/30")
        val INTERVALS = listOf("500ms", "1s", "2s", "3s", "5s", "10s")
    }
}
