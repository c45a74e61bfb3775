package com.elsavik.link.motion

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Errors propagate to the caller, unlike applySettings, and the settings are not reloaded
 * afterwards.
 */
private suspend fun MotionSettingsActivity.saveSettings(values: JSONObject) {
    val status = withContext(Dispatchers.IO) {
        api.motionConfigure(values).getJSONObject("status")
    }
    renderStatus(status)
}
