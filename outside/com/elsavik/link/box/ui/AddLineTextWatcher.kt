/*
 * Forwards each finished text edit to addLineDialogRefresh, passing along every dialog view, the
 * family list, the fragment, the context and the device id that were captured when the watcher was
 * built. The before-change and during-change hooks do nothing, so the refresh runs once per edit,
 * after the text has changed.
 */
package com.elsavik.link.box.ui

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView

private class AddLineTextWatcher(
    private val families: List<String>,
    private val family: AutoCompleteTextView,
    private val free: EditText,
    private val post: AutoCompleteTextView,
    private val schedule: AutoCompleteTextView,
    private val error: TextView,
    private val fragment: BoxSettingsFragment,
    private val preview: TextView,
    private val ctx: Context,
    private val deviceId: Int
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun afterTextChanged(s: Editable?) {
        addLineDialogRefresh(families, family, free, post, schedule, error, fragment, preview, ctx, deviceId)
    }
}
