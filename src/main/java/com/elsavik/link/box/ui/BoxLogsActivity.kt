package com.elsavik.link.box.ui

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.elsavik.link.R
import com.elsavik.link.box.LogLine
import com.elsavik.link.boxlink.BoxSession
import com.elsavik.link.stats.StatsRepository
import com.elsavik.link.ui.SecureActivity
import com.elsavik.link.util.ScreenTrace
import com.google.android.material.button.MaterialButton
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A box's log: read off the box over the direct link when it is this box's, else its newest
 * uploaded `.log` file; shown coloured by level and narrowed by level and source.
 */
class BoxLogsActivity : SecureActivity(), ScreenTrace.Described {

    private val boxId: Int get() = intent.getIntExtra(EXTRA_DEVICE, 0)

    override val screenDescription: String get() = "T-$boxId"

    private lateinit var status: TextView
    private lateinit var levels: LinearLayout
    private lateinit var sources: LinearLayout
    private lateinit var console: TextView

    /** The whole log as read, and the filter applied to it. */
    private var log = ""
    private var minimum = LogLine.Level.TRACE
    private var component: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val content = BoxFilesActivity.screen(this, "T-$boxId · ${getString(R.string.control_logs)}")
        status = TextView(this, null, 0, R.style.SectionSub)
        content.addView(status)
        levels = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        content.addView(HorizontalScrollView(this).apply { addView(levels) })
        sources = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        content.addView(HorizontalScrollView(this).apply { addView(sources) })
        console = TextView(this, null, 0, R.style.SectionBody).apply {
            typeface = Typeface.MONOSPACE
            textSize = 12f
            setTextIsSelectable(true)
        }
        content.addView(console)
        content.addView(MaterialButton(this, null, com.google.android.material.R.attr.borderlessButtonStyle).apply {
            text = "Every log file"
            setOnClickListener { BoxFilesActivity.open(this@BoxLogsActivity, boxId, BoxFilesActivity.Family.LOG) }
        })
        load()
    }

    private fun load() {
        status.text = "Reading the log…"
        lifecycleScope.launch {
            try {
                val api = BoxSession.configurationApi(boxId)
                val (from, text) = if (api != null) {
                    val file = withContext(Dispatchers.IO) { api.file("log") }
                    "${file.name}, read off the box" to file.text
                } else {
                    val entry = StatsRepository.filePage(".log", null, boxId).entries.firstOrNull()
                    if (entry == null) {
                        status.text = "No log uploaded by this box yet."
                        return@launch
                    }
                    entry.name to StatsRepository.text(this@BoxLogsActivity, boxId, entry)
                }
                log = text
                status.text = from
                render()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                status.text = "The log could not be read: ${e.message ?: e.javaClass.simpleName}"
            }
        }
    }

    /** The filter chips and the log through them. */
    private fun render() {
        levels.removeAllViews()
        for (level in LogLine.Level.values()) {
            levels.addView(chip(level.name.lowercase(), level == minimum) { minimum = level; render() })
        }
        sources.removeAllViews()
        sources.addView(chip("every source", component == null) { component = null; render() })
        for (source in LogLine.components(log)) {
            sources.addView(chip(source, source == component) { component = source; render() })
        }
        console.text = BoxFilesActivity.colour(this, LogLine.filter(log, minimum, component))
    }

    private fun chip(label: String, selected: Boolean, onTap: () -> Unit) =
        MaterialButton(this, null, com.google.android.material.R.attr.borderlessButtonStyle).apply {
            text = label
            setTextColor(ContextCompat.getColor(context, if (selected) R.color.accent else R.color.text_secondary))
            setOnClickListener { onTap() }
        }


    companion object {
        private const val EXTRA_DEVICE = "device"

        fun open(ctx: Context, deviceId: Int) {
            ctx.startActivity(Intent(ctx, BoxLogsActivity::class.java).putExtra(EXTRA_DEVICE, deviceId))
        }
    }
}
