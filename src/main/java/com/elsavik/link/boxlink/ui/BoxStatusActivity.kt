/*
 * Shows the connected box's status. The screen has a mode line coloured by box state, an optional
 * survey time, an identity summary and a grid of tiles, all read from the JSON that the session's
 * API returns. A loop started in onCreate calls refresh every 10 seconds while the screen is
 * resumed, and the refresh button calls it on demand. refresh fetches on the IO dispatcher and
 * hands the result to render on the main thread. Failures show their message in tvStatusInfo,
 * while a 401 closes the session and the screen.
 */
package com.elsavik.link.boxlink.ui

import android.os.Bundle
import android.view.View
import android.widget.GridLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.elsavik.link.R
import com.elsavik.link.boxlink.BoxApi
import com.elsavik.link.boxlink.BoxSession
import com.elsavik.link.databinding.ActivityBoxStatusBinding
import com.elsavik.link.ui.SecureActivity
import com.elsavik.link.util.AppLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Live status dashboard for the connected box.
 *
 * Renders the status reported by the box. Polls every 10 s while resumed
 * and on demand via the refresh button.
 */
class BoxStatusActivity : SecureActivity() {

    /**
     * Assigned in onCreate before the polling loop or the button can call refresh, which reads it.
     */
    private lateinit var binding: ActivityBoxStatusBinding

    /** Tile order = rendering order of the grid. */
    private val tileOrder = listOf(
        "power" to R.string.status_tile_power,
        "environment" to R.string.status_tile_environment,
        "core" to R.string.status_tile_core,
        "network" to R.string.status_tile_network,
        "captures" to R.string.status_tile_captures,
        "events" to R.string.status_tile_events,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBoxStatusBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = getString(R.string.status_title)

        binding.btnRefresh.setOnClickListener { refresh() }

        // Poll only while the screen is resumed.
        lifecycleScope.launch {
            // The block is cancelled when the screen leaves RESUMED and restarted on each resume,
            // so every resume triggers an immediate refresh.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                while (true) {
                    refresh()
                    // The wait starts right after refresh returns, and refresh returns at once
                    // because it only launches the fetch.
                    delay(10_000)
                }
            }
        }
    }

    fun refresh() {
        // Without an API in the session the screen closes; finish() returns Unit, so the
        // expression also exits refresh.
        val api = BoxSession.api ?: return finish()
        lifecycleScope.launch {
            try {
                // The request runs off the main thread, and render then continues on the main
                // thread, where views may be touched.
                val status = withContext(Dispatchers.IO) { api.status() }
                render(status)
            } catch (e: BoxApi.ApiException) {
                // A 401 means the box session expired, so the shared session is closed and the
                // screen exits.
                if (e.code == 401) {
                    AppLog.w("Status", "box session expired (401), leaving")
                    Toast.makeText(this@BoxStatusActivity, R.string.session_expired, Toast.LENGTH_LONG).show()
                    BoxSession.close()
                    finish()
                } else {
                    binding.tvStatusInfo.text = e.message
                    binding.tvStatusInfo.visibility = View.VISIBLE
                }
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation is not shown as a refresh error.
                throw e
            } catch (e: Exception) {
                AppLog.w("Status", "refresh failed: ${e.javaClass.simpleName}: ${e.message}")
                // Falls back to the exception class name when the message is null.
                binding.tvStatusInfo.text = e.message ?: e.javaClass.simpleName
                binding.tvStatusInfo.visibility = View.VISIBLE
            }
        }
    }

    private fun render(status: JSONObject) {
        // A successful fetch hides any error text left from an earlier failure.
        binding.tvStatusInfo.visibility = View.GONE

        binding.tvMode.text = status.optString("mode", "?")
        // A missing or unknown boxState gets the OK colour, whereas tiles default to neutral.
        binding.tvMode.setTextColor(
            ContextCompat.getColor(
                this,
                when (status.optString("boxState")) {
                    "WARNING" -> R.color.state_warning
                    "ERROR" -> R.color.state_error
                    "NEUTRAL" -> R.color.state_neutral
                    else -> R.color.state_ok
                }
            )
        )

        // A missing key gives "" and a JSON null gives the text "null"; both clear the survey
        // line.
        val survey = status.optString("surveyTime").takeIf { it.isNotBlank() && it != "null" }
        binding.tvSurvey.text = survey?.let { getString(R.string.status_survey, it) } ?: ""

        binding.tvIdentity.text = status.optString("identitySummary")

        // Without a tiles object, every tile in tileOrder still renders with the "—" placeholder
        // and a neutral stripe.
        val tiles = status.optJSONObject("tiles") ?: JSONObject()
        // The grid is rebuilt from scratch on every render, so tiles never stack up across polls.
        binding.tileGrid.removeAllViews()
        for ((key, labelRes) in tileOrder) {
            val tile = tiles.optJSONObject(key) ?: JSONObject()
            val view = layoutInflater.inflate(R.layout.item_status_tile, binding.tileGrid, false)
            view.findViewById<TextView>(R.id.tileLabel)!!.setText(labelRes)
            view.findViewById<TextView>(R.id.tileValue)!!.text = tile.optString("value", "—")
            view.findViewById<TextView>(R.id.tileDetail)!!.text = tile.optString("detail", "")
            val stripeColor = when (tile.optString("state")) {
                "OK" -> R.color.state_ok
                "WARNING" -> R.color.state_warning
                "ERROR" -> R.color.state_error
                else -> R.color.state_neutral
            }
            view.findViewById<View>(R.id.tileStripe)!!.setBackgroundColor(
                ContextCompat.getColor(this, stripeColor)
            )

            // Equal-width columns.
            val lp = GridLayout.LayoutParams().apply {
                // A zero width together with column weight 1 makes the grid give every column an
                // equal share of its width.
                width = 0
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                setMargins(4, 4, 4, 4)
            }
            binding.tileGrid.addView(view, lp)
        }
    }
}
