package com.elsavik.link.motion

import org.json.JSONObject

/** Fetches the config. */
private class MotionConfigFetcher(private val activity: MotionSettingsActivity) {
    /**
     * No dispatcher switch here, so callers choose where this call runs.
     */
    suspend operator fun invoke(): JSONObject = activity.api.config()
}
