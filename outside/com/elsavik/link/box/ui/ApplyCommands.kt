/*
 * Sends a list of commands to the box one at a time, in list order, showing progress and logging
 * each outcome, and stops at the first failure. Commands that were executed and commands that were
 * queued both count as accepted. Only when every command passes does it report success, clear the
 * dirty flag, take the draft as the new baseline and re-render.
 */
package com.elsavik.link.box.ui

import android.content.Context
import com.elsavik.link.R
import com.elsavik.link.config.CommandChannel
import com.elsavik.link.util.UserAction

private suspend fun BoxSettingsFragment.applyCommands(commands: List<String>, action: UserAction, label: String, ctx: Context) {
    commands.forEachIndexed { index, cmd ->
        binding.tvCronResult.text = "${index + 1}/${commands.size}  $cmd"
        when (val outcome = model.send(ctx, cmd)) {
            is CommandChannel.Outcome.Failed -> {
                action.failed("stopped at command ${index + 1} '$cmd': ${outcome.reason}")
                binding.tvCronResult.text =
                    getString(R.string.settings_cron_apply_failed, index + 1, cmd, outcome.reason)
                // Re-enable the apply buttons so the user can retry.
                binding.btnCronApply.isEnabled = true
                binding.btnWindowsApply.isEnabled = true
                console.log("$cmd ✗ ${outcome.reason}")
                // Returning here skips the baseline update below, so draftDirty keeps its value
                // and the draft stays unsaved.
                return
            }
            is CommandChannel.Outcome.Executed -> console.log("$cmd → ${outcome.response.take(60)}")
            is CommandChannel.Outcome.Queued ->
                console.log(getString(R.string.control_queued, cmd, outcome.reference.take(8)))
        }
    }
    action.done("${commands.size} command(s) accepted")
    binding.tvCronResult.text =
        getString(R.string.settings_cron_applied, commands.size, label)
    console.log(getString(R.string.settings_cron_applied, commands.size, label))
    draftDirty = false
    baseline = draft.toList()
    // Reload from the box when it is directly reachable, then re-render.
    if (model.directUsable) model.loadLocal()
    render(model.state.value)
}
