/*
 * Sends each tuning change as a "set conf key = value" command, in map order, and stops at the
 * first command that fails. A single queued command is enough to report the whole batch as sent by
 * SMS. On failure, the user is told to refresh, because earlier changes may already be applied.
 */
package com.elsavik.link.box.ui

import com.elsavik.link.config.CommandChannel
import com.elsavik.link.util.UserAction
import java.util.concurrent.CancellationException

private suspend fun BoxSettingsFragment.sendTuning(changes: Map<String, String>, action: UserAction, done: (String) -> Unit) {
    try {
        var queued = false
        changes.forEach { (key, value) ->
            when (val outcome = model.send(requireContext(), "set conf $key = $value")) {
                is CommandChannel.Outcome.Failed -> throw IllegalStateException(outcome.reason.toString())
                is CommandChannel.Outcome.Queued -> queued = true
                else -> Unit
            }
        }
        action.done(if (queued) "queued by SMS" else "applied over the link")
        done(
            if (queued) "Settings sent by SMS. Waiting for the box to confirm."
            else "Settings applied."
        )
        if (model.directUsable) model.loadLocal()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (e: Exception) {
        // Report the failure to the user instead of letting it escape the coroutine.
        action.failed(e)
        done("Sending interrupted: ${e.message}. Refresh the state before trying again.")
    }
}
