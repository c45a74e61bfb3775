package com.elsavik.link.motion

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Any failure, from the apply, the reload or rendering, is reported through done instead of
 * propagating.
 */
private suspend fun MotionSettingsActivity.applySettings(changes: Map<String, String>, done: (String) -> Unit) {
    try {
        val status = withContext(Dispatchers.IO) { applyChanges(changes) }
        renderStatus(status.getJSONObject("status"))
        val fresh = withContext(Dispatchers.IO) { fetchSettings() }
        renderSettings(fresh)
        done("Settings applied.")
    } catch (exc: Exception) {
        done("Settings not applied: ${exc.message}")
    }
}
