/*
 * Sends commands to a box through the session's api and shows a journal of recent commands. Quick
 * buttons are built from two fixed lists into a grid, and those from the danger list go through a
 * confirmation dialog before sending. Typed commands are trimmed and sent the same way. The
 * journal is fetched every two seconds while the screen is resumed, and again after each accepted
 * command; each fetch rebuilds every row. A 401 reply closes the session and leaves the screen.
 */
package com.elsavik.link.boxlink.ui

import android.os.Bundle
import android.widget.Button
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.elsavik.link.R
import com.elsavik.link.boxlink.BoxApi
import com.elsavik.link.boxlink.BoxSession
import com.elsavik.link.databinding.ActivityBoxCommandsBinding
import com.elsavik.link.ui.SecureActivity
import com.elsavik.link.util.AppLog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Command panel. The quick buttons send common box commands; the
 * free-form bar can send any typed command.
 *
 * The journal lists the most recent commands: a missing result is shown
 * as pending, otherwise the result is shown, so a row doubles as a
 * delivery indicator.
 */
class BoxCommandsActivity : SecureActivity() {

    private lateinit var binding: ActivityBoxCommandsBinding
    /**
     * Formats in the device's default time zone. It is only used from render, which runs on the
     * main thread.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.US)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBoxCommandsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(getString(R.string.commands_title))

        // Quick commands run straight away; sensitive ones ask first.
        val quick = listOf(
            "capture", "capture image send",
            "send log", "log stat", "send stat", "send daily", "send conf",
            "refresh conf", "refresh task", "send task", "send pending",
        )
        // Being in this list is what decides the warning colour and the dialog.
        val danger = listOf("reset logs", "reset task", "reset conf", "reboot", "update",
            "update core", "update pwbe")

        (quick + danger).forEach { command ->
            val confirm = command in danger
            val button = Button(this).apply {
                text = command
                textSize = 12f
                isAllCaps = false
                if (confirm) setTextColor(ContextCompat.getColor(context, R.color.state_warning))
                // confirm is captured per button, so each click takes the path chosen when the
                // button was built.
                setOnClickListener { if (confirm) confirmAndSend(command) else send(command) }
            }
            binding.quickGrid.addView(
                button,
                GridLayout.LayoutParams().apply {
                    // A zero width with a column weight of 1 lets the columns share the row width
                    // equally instead of sizing to their text.
                    width = 0
                    columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                    setMargins(4, 0, 4, 0)
                }
            )
        }

        binding.btnSend.setOnClickListener {
            val typed = binding.inputCommand.text.toString().trim()
            // Blank or whitespace-only input sends nothing and leaves the field as it is.
            if (typed.isNotEmpty()) {
                binding.inputCommand.text.clear()
                send(typed)
            }
        }

        // The journal refreshes every two seconds while the screen is resumed.
        lifecycleScope.launch {
            // The block is cancelled when the screen leaves RESUMED and restarted on the next
            // resume, so polling stops in the background and refreshes at once on return.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                while (true) {
                    refreshJournal()
                    delay(2_000)
                }
            }
        }
    }

    private fun confirmAndSend(command: String) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.commands_confirm_title, command))
            .setMessage(R.string.commands_confirm_message)
            .setPositiveButton(R.string.commands_send) { _, _ -> send(command) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun send(command: String) {
        // With no api there is nothing to send through, so the screen closes; finish returns Unit,
        // which satisfies the return.
        val api = BoxSession.api ?: return finish()
        lifecycleScope.launch {
            try {
                // Only the network call runs on IO; the toast and refresh that follow run back on
                // the main thread.
                withContext(Dispatchers.IO) { api.sendCommand(command) }
                Toast.makeText(this@BoxCommandsActivity, R.string.commands_sent, Toast.LENGTH_SHORT).show()
                refreshJournal()
            } catch (e: BoxApi.ApiException) {
                // A 401 gets the expired-session text, the "unknown_command" error gets its own
                // text, and any other rejection shows the exception message as is.
                val message = when {
                    e.code == 401 -> getString(R.string.session_expired)
                    e.error == "unknown_command" -> getString(R.string.commands_unknown)
                    else -> e.message
                }
                AppLog.w("Commands", "command '$command' rejected: ${e.message}")
                Toast.makeText(this@BoxCommandsActivity, message, Toast.LENGTH_LONG).show()
                if (e.code == 401) {
                    BoxSession.close()
                    finish()
                }
            } catch (c: CancellationException) {
                // Rethrown so that leaving the screen cancels the coroutine instead of being
                // reported as a failed command.
                throw c
            } catch (e: Exception) {
                AppLog.w("Commands", "command '$command' failed: ${e.javaClass.simpleName}: ${e.message}")
                Toast.makeText(this@BoxCommandsActivity, e.message, Toast.LENGTH_LONG).show()
            }
        }
    }

    private suspend fun refreshJournal() {
        val api = BoxSession.api ?: return
        val array = try {
            withContext(Dispatchers.IO) { api.commands() }
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            // A failed fetch keeps the rows already shown; the next tick tries again.
            return
        }
        render(array)
    }

    private fun render(array: JSONArray) {
        // Every call clears and rebuilds all rows, so no state is kept between refreshes.
        binding.journalContainer.removeAllViews()
        for (i in 0 until array.length()) {
            // Entries that are not JSON objects are skipped.
            val entry = array.optJSONObject(i) ?: continue
            // A blank result or the literal word "null" counts as pending.
            val result = entry.optString("result").takeUnless { it.isNullOrBlank() || it == "null" }
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(8), dp(6), dp(8), dp(6))
                addView(TextView(context).apply {
                    text = entry.optString("command")
                    textSize = 14f
                    setTextColor(ContextCompat.getColor(context, R.color.text_primary))
                })
                addView(TextView(context).apply {
                    // A missing "submittedTs" reads as 0, which formats as the epoch time in the
                    // local zone.
                    val sent = timeFormat.format(Date(entry.optLong("submittedTs")))
                    text = "$sent · ${result ?: getString(R.string.commands_pending)}"
                    textSize = 12f
                    // Pending rows use the hint colour, "SUCCESS" uses the ok colour, and any
                    // other result text uses the error colour.
                    setTextColor(ContextCompat.getColor(context, when {
                        result == null -> R.color.text_hint
                        result == "SUCCESS" -> R.color.state_ok
                        else -> R.color.state_error
                    }))
                })
            }
            binding.journalContainer.addView(row)
        }
    }

    /**
     * Converts dp to pixels, truncating; for example 8 at density 2.625 gives 21 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
