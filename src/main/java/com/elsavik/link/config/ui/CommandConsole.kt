/*
 * Wires a text box, a suggestion list, a send button and a journal text view into one
 * command-entry control. Each edit re-queries CommandVocabulary.complete and refills the
 * SuggestionAdapter, and picking a suggestion writes its name back into the box. Sends from the
 * button, the IME send action or an outside submit call pass a confirmation dialog when the
 * command is disruptive. dispatch then runs the suspend send in the given scope and disables the
 * button until it returns. The outcome goes to the journal via log and then to onSent.
 */
package com.elsavik.link.config.ui

import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elsavik.link.R
import com.elsavik.link.config.CommandChannel
import com.elsavik.link.config.CommandVocabulary
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ─────────────────────────────────────────────────────────────────────────
// Command console — a reusable live-suggestion + send control. Typing
// surfaces the matching vocabulary as chips that fill the input;
// submission routes through `send` (confirming disruptive commands first).
// ─────────────────────────────────────────────────────────────────────────

class CommandConsole(
    private val input: TextInputEditText,
    suggestionsView: RecyclerView,
    private val btnSend: MaterialButton,
    private val journalView: TextView,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val boxLabel: () -> String,
    /** Returns the channel outcome for a submitted command. */
    private val send: suspend (String) -> CommandChannel.Outcome,
    /** Called after a command ships, with the sent text + what happened
     *  (queued/executed/failed). */
    private val onSent: (cmd: String, outcome: CommandChannel.Outcome) -> Unit = { _, _ -> },
) {
    // Picking replaces the whole box with the command name and puts the cursor at its end; that
    // text change re-runs completion on the name.
    private val suggestions = SuggestionAdapter { cmd -> input.setText(cmd.name); input.setSelection(cmd.name.length) }
    // Newest entry sits at index 0; log renders only the first six.
    private val journal = mutableListOf<String>()

    init {
        suggestionsView.layoutManager = LinearLayoutManager(suggestionsView.context)
        suggestionsView.adapter = suggestions

        // Live completion as the operator types.
        input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                suggestions.submitList(CommandVocabulary.complete(s?.toString().orEmpty()))
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })
        // Only IME_ACTION_SEND is consumed, and it sends only while the button is enabled, so
        // Enter during an in-flight send is swallowed; other actions return false.
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) { if (btnSend.isEnabled) sendTyped(); true } else false
        }
        btnSend.setOnClickListener { sendTyped() }

        // Start out listing the whole vocabulary.
        suggestions.submitList(CommandVocabulary.COMMANDS)
    }

    /** Fill a command into the box from outside and focus it. */
    fun prefill(text: String) {
        input.setText(text)
        input.setSelection(text.length)
        input.requestFocus()
    }

    // Whitespace-only input does nothing; typed sends ask for the box to be cleared after a
    // non-failed outcome.
    private fun sendTyped() {
        val text = input.text?.toString()?.trim().orEmpty()
        if (text.isEmpty()) return
        submit(text, clearOnSuccess = true)
    }

    /** Validate-on-send: disruptive commands confirm first. */
    fun submit(command: String, clearOnSuccess: Boolean = false) {
        val ctx = input.context
        // Disruptive commands dispatch only from the dialog's positive button; cancelling drops
        // the command without a journal line.
        if (CommandVocabulary.isDisruptive(command)) {
            AlertDialog.Builder(ctx)
                .setTitle(R.string.control_confirm_title)
                .setMessage(ctx.getString(R.string.control_confirm_message, command, boxLabel()))
                .setPositiveButton(R.string.control_send) { _, _ -> dispatch(command, clearOnSuccess) }
                .setNegativeButton(R.string.cancel, null)
                .show()
        } else {
            dispatch(command, clearOnSuccess)
        }
    }

    private fun dispatch(command: String, clearOnSuccess: Boolean) {
        // Re-enabled only after send returns, which also gates the editor-action path.
        btnSend.isEnabled = false
        scope.launch {
            val outcome = send(command)
            btnSend.isEnabled = true
            // Journal text is truncated: an Executed response keeps 80 characters and a Queued
            // reference keeps 8, so a 12-character reference shows its first 8.
            when (outcome) {
                is CommandChannel.Outcome.Executed -> log("$command → ${outcome.response.take(80)}")
                is CommandChannel.Outcome.Queued -> log(
                    input.context.getString(R.string.control_queued, command, outcome.reference.take(8))
                )
                is CommandChannel.Outcome.Failed -> log("$command ✗ ${outcome.reason}")
            }
            // A Failed command stays in the box; Executed and Queued clear it when requested.
            if (clearOnSuccess && outcome !is CommandChannel.Outcome.Failed) input.setText("")
            onSent(command, outcome)
        }
    }

    /** Prepends a timestamped journal line and shows the newest six. */
    fun log(line: String) {
        // 24-hour hour and minute only, for example "14:05" followed by two spaces and the line.
        val stamp = SimpleDateFormat("HH:mm", Locale.ENGLISH).format(Date())
        journal.add(0, "$stamp  $line")
        journalView.text = journal.take(6).joinToString("\n")
    }
}
