package com.elsavik.link.box.ui

import android.widget.EditText
import android.widget.Toast
import com.elsavik.link.config.Crontab
import com.elsavik.link.util.AppLog

class RawTextAction(
    private val editText: EditText,
    private val owner: CronStudioActivity
) : Function0<Unit> {
    override operator fun invoke() {
            // Blank lines and surrounding spaces are dropped before checking and storing.
            val newLines = editText.text.toString().lines().map { it.trim() }.filter { it.isNotEmpty() }
            // One unparsable line rejects the whole text, and the lines stay unchanged.
            val refused = newLines.filter { Crontab.parseLine(it) == null }
            if (refused.isNotEmpty()) {
                // Keep the draft and say which lines the box would refuse.
                owner.rawDraft = editText.text.toString()
                // Records which lines the kept draft was edited against.
                owner.rawDraftFor = owner.lines.toList()
                Toast.makeText(
                    owner,
                    "${refused.size} line(s) the box would refuse: “${refused.first().take(40)}”",
                    Toast.LENGTH_LONG
                ).show()
                owner.render()
            } else {
                // The list is replaced in place, keeping the same instance.
                owner.lines.clear()
                owner.lines.addAll(newLines)
                owner.rawDraft = null
                owner.rawDraftFor = emptyList()
                AppLog.i("Cron", "crontab taken from the raw text: ${newLines.size} line(s)")
                owner.render()
            }
        }
}
